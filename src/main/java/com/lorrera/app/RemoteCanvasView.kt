/*
 * A View that builds a remote screen from JPEG frames and turns touch gestures into mouse events.
 * applyFrame decodes either a full frame or a patch that is drawn onto the held bitmap. onDraw
 * fits that bitmap into the view with zoom and pan and stores the drawn area in dstRect. It also
 * draws the trackpad cursor and the tap ripple. onTouchEvent uses dstRect to map view points to
 * 0..1 frame fractions and sends press, move, release and scroll through onOrderedInput, and
 * clicks through onClickAt. applyFrame and onDraw are both synchronized, so a frame is never
 * swapped while it is being drawn.
 */
package com.lorrera.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.min

class RemoteCanvasView(
  ctx: Context,
  /** Жесты мыши (move/press/release/scroll) отправляются через этот канал. */
  private val onOrderedInput: (JSONObject) -> Unit,
  /** pointerType: "left"|"right", isDouble. */
  private val onClickAt: (rx: Double, ry: Double, pointerType: String, isDouble: Boolean) -> Unit
) : View(ctx) {

  private var canvasBmp: Bitmap? = null
  private val dstRect = RectF()
  /**
   * Slop is at least 18 px. The gestures scale it: trackpad motion starts past 0.55 of it,
   * scrolling steps past 0.9, and a long-press drag only starts inside 2.5 of it.
   */
  private val touchSlop = maxOf(18f, ViewConfiguration.get(ctx).scaledTouchSlop * 1.4f)

  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var downTime = 0L
  private var moved = false
  private var draggingLeft = false
  private var lastTapTime = 0L
  private var lastMoveSendMs = 0L

  private var twoFingerActive = false
  private var twoFingerScrolled = false
  private var twoFingerStartY = 0f

  private var zoomScale = 1f
  private var panX = 0f
  private var panY = 0f

  // Касание-подсказка: последнее нажатие и короткое кольцо-вспышка (визуальная обратная связь по тапу).
  private var rippleX = -1f
  private var rippleY = -1f
  private var rippleEndMs = 0L
  private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.parseColor("#38BDF8"); style = Paint.Style.STROKE; strokeWidth = 5f
  }

  // Режим тачпада: виртуальный курсор в нормализованных координатах кадра.
  var trackpadMode = false
  /**
   * Normalized 0..1 position within the frame. Direct touches set it to the finger's position.
   * Trackpad mode moves it by relative finger deltas.
   */
  var cursorRx = 0.5
    private set
  var cursorRy = 0.5
    private set
  private val cursorFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
  private val cursorStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.parseColor("#0077C8"); style = Paint.Style.STROKE; strokeWidth = 3.5f
  }

  /**
   * Invoked when a patch does not fit the current canvas, so the caller can ask for a full frame.
   */
  var onNeedKeyframe: (() -> Unit)? = null

  /**
   * While false, touches only reach the pinch detector and nothing is sent.
   */
  var inputEnabled: Boolean = false

  private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
      // Zoom stays within 1..4. At or below 1.02 it snaps to exactly 1 and clears the pan, so a
      // near-complete pinch-out fully resets the view.
      zoomScale = (zoomScale * detector.scaleFactor).coerceIn(1f, 4f)
      if (zoomScale <= 1.02f) { zoomScale = 1f; panX = 0f; panY = 0f }
      clampPan()
      invalidate()
      return true
    }
  })

  fun resetZoom() { zoomScale = 1f; panX = 0f; panY = 0f; invalidate() }

  fun rightClickAtCursor() {
    if (!inputEnabled) return
    onClickAt(cursorRx, cursorRy, "right", false)
  }

  private fun clampPan() {
    // Pan is limited to half the extra size. For example, width 1000 at zoom 2 allows ±500 px, so
    // a frame that filled the width at zoom 1 keeps its edges at or past the view edges.
    val maxPanX = width * (zoomScale - 1f) / 2f
    val maxPanY = height * (zoomScale - 1f) / 2f
    panX = panX.coerceIn(-maxPanX, maxPanX)
    panY = panY.coerceIn(-maxPanY, maxPanY)
  }

  @Synchronized
  fun applyFrame(codec: Int, x: Int, y: Int, jpeg: ByteArray) {
    // Bytes that fail to decode are dropped without changing the canvas.
    val patch = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
    val base = canvasBmp
    // codec 0 — полный кадр; иначе патч поверх текущего холста.
    if (codec == 0 || base == null) {
      canvasBmp?.recycle()
      canvasBmp = patch.copy(Bitmap.Config.ARGB_8888, true)
      patch.recycle()
    } else {
      // Example: a 1280 px wide canvas with a 200 px patch at x=1100 gives 1300 > 1280. The patch
      // is discarded and a keyframe is requested instead of drawing a partial update.
      if (x < 0 || y < 0 || x + patch.width > base.width || y + patch.height > base.height) {
        patch.recycle()
        onNeedKeyframe?.invoke()
        return
      }
      val c = Canvas(base)
      c.drawBitmap(patch, x.toFloat(), y.toFloat(), null)
      patch.recycle()
    }
    // postInvalidate can be called from any thread, unlike invalidate.
    postInvalidate()
  }

  @Synchronized
  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.parseColor("#071734"))
    val bmp = canvasBmp ?: return
    val vw = width.toFloat()
    val vh = height.toFloat()
    val bw = bmp.width.toFloat()
    val bh = bmp.height.toFloat()
    if (vw <= 0f || vh <= 0f || bw <= 0f || bh <= 0f) return
    // Fit-inside scale. Example: a 1080x1920 view with a 1920x1080 frame gives min(0.5625, 1.78) =
    // 0.5625. That draws 1080x607.5, centered with top = 656.25 before pan.
    val baseScale = min(vw / bw, vh / bh)
    val dw = bw * baseScale * zoomScale
    val dh = bh * baseScale * zoomScale
    val left = (vw - dw) / 2f + panX
    val top = (vh - dh) / 2f + panY
    dstRect.set(left, top, left + dw, top + dh)
    canvas.drawBitmap(bmp, null, dstRect, null)

    if (trackpadMode) {
      // The cursor maps its fractions onto dstRect, so it follows the zoom and pan.
      val cx = dstRect.left + (cursorRx * dstRect.width()).toFloat()
      val cy = dstRect.top + (cursorRy * dstRect.height()).toFloat()
      canvas.drawCircle(cx, cy, 10f, cursorFill)
      canvas.drawCircle(cx, cy, 10f, cursorStroke)
    }

    // Анимированное кольцо отклика по последнему тапу (fade ~0.26с), перерисовка пока живёт.
    val now = System.currentTimeMillis()
    if (now < rippleEndMs && rippleX >= 0f) {
      // t falls from 1 to 0 over 260 ms. Example: with 130 ms left, t = 0.5, alpha is 110 and the
      // radius is 24 (it grows from 10 to 38).
      val t = (rippleEndMs - now) / 260f        // 1 -> 0
      ripplePaint.alpha = (220f * t).toInt().coerceIn(0, 255)
      canvas.drawCircle(rippleX, rippleY, 10f + 28f * (1f - t), ripplePaint)
      // Requests another frame so the ring keeps animating until rippleEndMs passes.
      postInvalidateOnAnimation()
    }
  }

  private fun triggerRipple(sx: Float, sy: Float) {
    rippleX = sx; rippleY = sy; rippleEndMs = System.currentTimeMillis() + 260
    invalidate()
  }

  /**
   * Touches on the letterbox margins clamp to the frame edge. coerceAtLeast(1) avoids dividing by
   * zero before the first draw sets dstRect.
   */
  private fun relCoords(ex: Float, ey: Float): Pair<Double, Double> {
    val w = dstRect.width().coerceAtLeast(1f)
    val h = dstRect.height().coerceAtLeast(1f)
    val rx = ((ex - dstRect.left) / w).coerceIn(0f, 1f).toDouble()
    val ry = ((ey - dstRect.top) / h).coerceIn(0f, 1f).toDouble()
    return rx to ry
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // The detector sees every event, even with input disabled, so local zoom always works.
    scaleDetector.onTouchEvent(ev)
    if (!inputEnabled) return true
    val ptrs = ev.pointerCount
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = ev.x; downY = ev.y
        lastX = ev.x; lastY = ev.y
        downTime = System.currentTimeMillis()
        moved = false; draggingLeft = false
        twoFingerActive = false; twoFingerScrolled = false
        // In direct mode the remote pointer jumps to the finger as soon as it touches.
        if (!trackpadMode) {
          val (rx, ry) = relCoords(ev.x, ev.y)
          cursorRx = rx; cursorRy = ry
          onOrderedInput(JSONObject().put("type", "mouse_move").put("x", rx).put("y", ry))
        }
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        if (ptrs >= 2) {
          // A second finger ends any left drag, so the remote button is not left held down.
          if (draggingLeft) {
            onOrderedInput(JSONObject().put("type", "mouse_release").put("button", "left"))
            draggingLeft = false
          }
          twoFingerActive = true
          twoFingerScrolled = false
          twoFingerStartY = (ev.getY(0) + ev.getY(1)) / 2f
          lastX = (ev.getX(0) + ev.getX(1)) / 2f
          lastY = twoFingerStartY
        }
      }
      MotionEvent.ACTION_MOVE -> {
        // Moves during a pinch are ignored.
        if (scaleDetector.isInProgress) return true
        val now = System.currentTimeMillis()
        if (twoFingerActive && ptrs >= 2) {
          val avgX = (ev.getX(0) + ev.getX(1)) / 2f
          val avgY = (ev.getY(0) + ev.getY(1)) / 2f
          val dy = avgY - twoFingerStartY
          val dxp = avgX - lastX
          val dyp = avgY - lastY
          lastX = avgX; lastY = avgY
          // When zoomed in, two fingers pan the local view. Otherwise, vertical travel past 0.9
          // slop sends a ±2 scroll step. Resetting the start point makes each further slop
          // distance send another step.
          if (zoomScale > 1.05f) {
            panX += dxp; panY += dyp
            clampPan()
            invalidate()
            twoFingerScrolled = true
          } else if (kotlin.math.abs(dy) > touchSlop * 0.9f) {
            val step = if (dy > 0) 2 else -2
            onOrderedInput(JSONObject().put("type", "mouse_scroll").put("dx", 0).put("dy", step))
            twoFingerStartY = avgY
            twoFingerScrolled = true
          }
          return true
        }
        // If one finger lifts mid-gesture, the rest of the gesture sends nothing until ACTION_UP.
        if (twoFingerActive) return true

        val dist = hypot((ev.x - downX).toDouble(), (ev.y - downY).toDouble())
        val dxm = ev.x - lastX
        val dym = ev.y - lastY
        lastX = ev.x; lastY = ev.y

        if (trackpadMode) {
          if (dist > touchSlop * 0.55f) {
            moved = true
            val w = dstRect.width().coerceAtLeast(1f)
            val h = dstRect.height().coerceAtLeast(1f)
            val gain = 1.35
            // Example: a 100 px finger move on a 1000 px wide frame adds 100 × 1.35 / 1000 = 0.135
            // to cursorRx.
            cursorRx = (cursorRx + (dxm * gain) / w).coerceIn(0.0, 1.0)
            cursorRy = (cursorRy + (dym * gain) / h).coerceIn(0.0, 1.0)
            // Holding over 420 ms and then moving a short way starts a left-button drag at the
            // cursor.
            if (!draggingLeft && (now - downTime) > 420 && dist < touchSlop * 2.5f) {
              draggingLeft = true
              onOrderedInput(JSONObject().put("type", "mouse_press").put("button", "left").put("x", cursorRx).put("y", cursorRy))
            }
            // Moves are throttled to one per 22 ms here and one per 24 ms in direct mode. Press
            // and release are never throttled.
            if (now - lastMoveSendMs >= 22) {
              lastMoveSendMs = now
              onOrderedInput(JSONObject().put("type", "mouse_move").put("x", cursorRx).put("y", cursorRy))
            }
            invalidate()
          }
        } else {
          if (dist > touchSlop) {
            val (rx, ry) = relCoords(ev.x, ev.y)
            cursorRx = rx; cursorRy = ry
            // The first move past slop presses left at the current point, not at the down point.
            if (!moved) {
              moved = true
              draggingLeft = true
              onOrderedInput(JSONObject().put("type", "mouse_press").put("button", "left").put("x", rx).put("y", ry))
            }
            if (now - lastMoveSendMs >= 24) {
              lastMoveSendMs = now
              onOrderedInput(JSONObject().put("type", "mouse_move").put("x", rx).put("y", ry))
            }
          }
        }
      }
      MotionEvent.ACTION_POINTER_UP -> {
        // A two-finger tap under 400 ms without a scroll or pan gives a right click. The flag is
        // then set so later pointer-ups do not repeat it.
        if (twoFingerActive && !twoFingerScrolled && System.currentTimeMillis() - downTime < 400) {
          val (rx, ry) = if (trackpadMode) cursorRx to cursorRy else relCoords(downX, downY)
          cursorRx = rx; cursorRy = ry
          triggerRipple(downX, downY)
          onClickAt(rx, ry, "right", false)
          twoFingerScrolled = true
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Ending a two-finger gesture sends nothing more.
        if (twoFingerActive) {
          twoFingerActive = false
          return true
        }
        if (draggingLeft) {
          draggingLeft = false
          onOrderedInput(JSONObject().put("type", "mouse_release").put("button", "left"))
        } else if (!moved && ev.actionMasked == MotionEvent.ACTION_UP) {
          val now = System.currentTimeMillis()
          val (rx, ry) = if (trackpadMode) cursorRx to cursorRy else relCoords(ev.x, ev.y)
          cursorRx = rx; cursorRy = ry
          // A tap without movement that was not cancelled: holding 480 ms or more gives a right
          // click. Otherwise it is a left click, marked double if it comes within 320 ms of the
          // previous tap. After a double, lastTapTime resets to 0 so a third tap starts a new pair.
          val isLong = now - downTime >= 480
          val isDouble = !isLong && (now - lastTapTime <= 320)
          lastTapTime = if (isDouble) 0L else now
          // The ripple appears at the cursor's on-screen position. In trackpad mode that is the
          // cursor, not the finger.
          val sx = dstRect.left + (dstRect.width() * rx).toFloat()
          val sy = dstRect.top + (dstRect.height() * ry).toFloat()
          triggerRipple(sx, sy)
          onClickAt(rx, ry, if (isLong) "right" else "left", isDouble)
        }
      }
    }
    return true
  }
}
