# Stands in for https://ntfy.sh inside the test network (testnet/run.sh): POST /<channel> stores the
# body with its time; GET /<channel>/json?poll=1&since=25s answers one JSON line per message of the
# last 25 s. Usage: ntfy_server.py BIND PORT CERT KEY
import http.server, json, ssl, sys, threading, time
from urllib.parse import urlparse, parse_qs

store, lock = {}, threading.Lock()

class H(http.server.BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        ch = urlparse(self.path).path.strip("/")
        text = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        now = time.time()
        with lock:
            store.setdefault(ch, []).append((now, text))
        self.reply(200, json.dumps({"event": "message", "topic": ch, "time": int(now), "message": text}).encode() + b"\n")

    def do_GET(self):
        u = urlparse(self.path)
        parts = u.path.strip("/").split("/")
        if len(parts) != 2 or parts[1] != "json":
            return self.reply(404, b'{"error":"not found"}\n')
        since = parse_qs(u.query).get("since", ["25s"])[0]
        cut = time.time() - (int(since[:-1]) if since.endswith("s") else 25)
        with lock:
            msgs = [m for m in store.get(parts[0], []) if m[0] >= cut]
        self.reply(200, b"".join(json.dumps({"event": "message", "topic": parts[0], "time": int(t),
                                             "message": s}).encode() + b"\n" for t, s in msgs))

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

bind, port, cert, key = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain(cert, key)
srv = http.server.ThreadingHTTPServer((bind, port), H)
srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
srv.serve_forever()
