package com.lannelix.rapscan;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The wedge (Accessibility service) and the on-screen scan-bubble trigger.
 *
 * <p>Text is put into another app's focused field with
 * {@link AccessibilityNodeInfo#performAction(int, Bundle)} and
 * {@link AccessibilityNodeInfo#ACTION_SET_TEXT}; {@code ACTION_IME_ENTER} (API 30) presses
 * Enter.</p>
 */
public class WedgeService extends AccessibilityService {

  /**
   * Lifecycle callbacks set and clear this field, and static entry points read it from any thread.
   * null means the service is not connected.
   */
  private static volatile WedgeService instance;

  private static final Handler HANDLER = new Handler(Looper.getMainLooper());
  // Re-find the focused field this long after no node was found, up to MAX_RETRIES.
  private static final long RETRY_MS = 150;
  private static final int MAX_RETRIES = 8;
  // Gap between one code's action and the next, so the target field has time
  // to apply the previous setText before we read its current text again.
  private static final long GAP_MS = 300;
  // One-shot delay before the first action so focus can settle back onto the target field.
  private static final long START_DELAY_MS = 500;

  // Floating SCAN button, shown as an accessibility overlay.
  private WindowManager windowManager;
  private View bubble;

  public static boolean isEnabled() { return instance != null; }

  /**
   * Type {@code codes} in order into the focused field of the active window. Silent no-op
   * when the service isn't enabled or the list is empty; a code whose field never becomes
   * findable is skipped.
   *
   * @param terminator {@code "enter"} (also used when null), {@code "tab"}, or anything else for none.
   */
  public static void type(List<String> codes, String terminator) {
    // Copying means later changes to the caller's list don't alter what is typed. A null codes
    // throws before anything is posted.
    final List<String> list = new ArrayList<>(codes);
    final String suffix = terminator == null ? "enter" : terminator;
    if (list.isEmpty()) return;
    // Every step runs on the main looper, so steps never overlap and the list needs no locking.
    HANDLER.postDelayed(new Runnable() {
      @Override public void run() { step(list, 0, 0, suffix); }
    }, START_DELAY_MS);
  }

  private static void step(final List<String> list, final int index, final int attempt,
      final String suffix) {
    if (index >= list.size()) return;
    WedgeService s = instance;
    // If the service disconnects mid-list, the remaining codes are dropped without retrying.
    if (s == null) return;

    AccessibilityNodeInfo node = s.findInputNode();
    if (node == null) {
      // After the first attempt there are up to 8 more at 150 ms intervals, about 1.2 s in total,
      // before this code is skipped.
      if (attempt < MAX_RETRIES) {
        HANDLER.postDelayed(new Runnable() {
          @Override public void run() { step(list, index, attempt + 1, suffix); }
        }, RETRY_MS);
      } else {
        // Give up on this one code rather than stall the rest of the list forever.
        HANDLER.postDelayed(new Runnable() {
          @Override public void run() { step(list, index + 1, 0, suffix); }
        }, GAP_MS);
      }
      return;
    }

    try {
      CharSequence cur = node.getText();
      // showing hint (not a user-typed value) means the field appears empty — start from "".
      boolean isHint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && node.isShowingHintText();
      // ACTION_SET_TEXT replaces the whole content, so the existing text is prepended to append
      // the code after it.
      String base = (cur == null || isHint) ? "" : cur.toString();
      Bundle args = new Bundle();
      args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
          base + list.get(index));
      node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);

      // Apply the terminator after the text has been set.
      if ("enter".equals(suffix)) {
        // Below API 30 no Enter is sent, but the text is still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
        }
      } else if ("tab".equals(suffix)) {
        // If there is no next node, focus stays where it is.
        AccessibilityNodeInfo next = node.focusSearch(View.FOCUS_FORWARD);
        if (next != null) next.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
      }
    } catch (Exception ignored) {
      // one-off failure: move on to the next code as after a success
    }

    // The next code is always scheduled after GAP_MS, whether or not the actions above took
    // effect.
    HANDLER.postDelayed(new Runnable() {
      @Override public void run() { step(list, index + 1, 0, suffix); }
    }, GAP_MS);
  }

  private AccessibilityNodeInfo findInputNode() {
    try {
      AccessibilityNodeInfo root = getRootInActiveWindow();
      if (root == null) return null;
      // This returns null when no node in the active window has input focus.
      return root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
    } catch (Exception ignored) {
      return null;
    }
  }

  // ── scan-bubble trigger ─────────────────────────────────────────────────────────────────────
  // A floating SCAN button in an accessibility overlay window; a tap starts ScanActivity with
  // output "wedge", a drag beyond a small slop moves the button instead.
  // Static so a settings change reaches the running service immediately.
  public static void refreshBubble() {
    WedgeService s = instance;
    if (s == null) return;
    HANDLER.post(new Runnable() {
      // The overlay window is added and removed on the main thread.
      @Override public void run() { s.updateBubble(); }
    });
  }

  private void updateBubble() {
    if (Prefs.getBool(this, "bubble")) showBubble(); else removeBubble();
  }

  private void showBubble() {
    // This keeps at most one bubble on screen.
    if (bubble != null) return;
    try {
      windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      if (windowManager == null) return;

      int size = Ui.dp(this, 52);
      final int touchSlop = Ui.dp(this, 10);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(ContextCompat.getColor(this, R.color.forest));
      shape.setStroke(Ui.dp(this, 2), ContextCompat.getColor(this, R.color.paper));
      final TextView view = new TextView(this);
      view.setText("SCAN");
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
      view.setTypeface(null, Typeface.BOLD);
      view.setTextColor(ContextCompat.getColor(this, R.color.on_forest));
      view.setGravity(Gravity.CENTER);
      view.setBackground(shape);

      final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
          size, size,
          WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      // With TOP | START, lp.x and lp.y are offsets from the top-left corner, so drag deltas add
      // to them directly.
      lp.gravity = Gravity.TOP | Gravity.START;
      lp.x = Ui.dp(this, 12);
      lp.y = Ui.dp(this, 220);

      view.setOnTouchListener(new View.OnTouchListener() {
        private float downX, downY;
        private int startX, startY;
        private boolean moved;

        @Override public boolean onTouch(View v, MotionEvent e) {
          switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              // Raw screen coordinates are used because the view itself moves during the drag,
              // which would shift view-relative coordinates.
              downX = e.getRawX(); downY = e.getRawY();
              startX = lp.x; startY = lp.y; moved = false;
              return true;
            case MotionEvent.ACTION_MOVE: {
              float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
              // Once set, moved stays true for the rest of the gesture, so releasing the finger
              // after a drag never starts a scan.
              if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop) moved = true;
              if (moved) {
                lp.x = startX + Math.round(dx);
                lp.y = startY + Math.round(dy);
                try { windowManager.updateViewLayout(v, lp); } catch (Exception ignored) {}
              }
              return true;
            }
            case MotionEvent.ACTION_UP:
              if (!moved) startScan();
              return true;
            default:
              return false;
          }
        }
      });
      windowManager.addView(view, lp);
      // bubble is assigned only after addView succeeds.
      bubble = view;
    } catch (Exception ignored) {
      // overlay could not be added — skip rather than crash this service.
      bubble = null;
    }
  }

  private void removeBubble() {
    if (bubble != null && windowManager != null) {
      try { windowManager.removeView(bubble); } catch (Exception ignored) {}
    }
    // This is cleared even if removeView throws, so the next showBubble adds a fresh view.
    bubble = null;
  }

  private void startScan() {
    try {
      Intent i = new Intent(this, ScanActivity.class)
          .putExtra("output", "wedge")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (Exception ignored) {
      // nothing safe to do here besides not crashing this service.
    }
  }

  // ── accessibility lifecycle ────────────────────────────────────────────────────────────────
  @Override protected void onServiceConnected() {
    super.onServiceConnected();
    // instance is set before updateBubble runs, so type() and refreshBubble() work from then on.
    instance = this;
    updateBubble();
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent e) {}

  @Override public void onInterrupt() {}

  @Override public boolean onUnbind(Intent intent) {
    // Clearing instance stops any pending step chain at its next run.
    instance = null;
    removeBubble();
    return super.onUnbind(intent);
  }

  @Override public void onDestroy() {
    instance = null;
    removeBubble();
    super.onDestroy();
  }
}
