package com.lannelix.rapscan;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.LifecycleCameraController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the phone's cameras with readable names (main, wide, tele, macro,
 * front) and applies a choice to a CameraX controller.
 *
 * When the main camera reports a minimum zoom below 1 and no back camera was
 * named Wide, an extra Wide entry is added that uses the main camera zoomed
 * out to that minimum.
 *
 * Camera calls are wrapped in try/catch; a camera that fails is left out of
 * the list, and a failed switch is reported as false.
 */
public final class Cameras {

    /**
     * Choice value for the extra main-camera entry: "the main lens used zoomed
     * out". A colon cannot appear in a camera id, so it can never clash with a
     * real id or with the words "auto" and "front".
     */
    public static final String ZOOM_MIN = "zoom:min";

    /**
     * Holds one entry of the camera list. All fields are final.
     */
    public static final class Info {
        /** Camera2 id. */
        public final String id;
        /** True for front cameras. */
        public final boolean front;
        /** Full name for the settings list, for example "Back – main (50 MP)". */
        public final String label;
        /** Value handed to selectorFor(). */
        public final String choice;
        /** Short name for the on-screen badge, for example "Tele" or "Main". */
        public final String shortLabel;
        /**
         * Zoom the main camera is set to while this entry is active. 1.0 for a
         * real camera, below 1.0 for the widened-main entry (main camera zoomed
         * out to its wide end).
         */
        public final float zoom;

        Info(String id, boolean front, String label, String choice, String shortLabel) {
            this(id, front, label, choice, shortLabel, 1f);
        }

        Info(String id, boolean front, String label, String choice, String shortLabel, float zoom) {
            this.id = id;
            this.front = front;
            this.label = label;
            this.choice = choice;
            this.shortLabel = shortLabel;
            this.zoom = zoom;
        }
    }

    /**
     * Collects the figures for one camera before it is named and sorted.
     */
    private static final class Raw {
        String id;
        int facing = -1;
        long pixels;
        float equiv; // 35mm equivalent focal length, 0 if unknown
        float minFocus; // minimum focus distance in dioptres, 0 if unknown
        float minZoom = 1f; // smallest allowed zoom ratio, 1 when not reported
    }

    private Cameras() {
    }

    /**
     * First focal length of the chosen camera divided by the longer side of its
     * sensor. 0 when the camera does not report both values or the ratio is out
     * of the accepted range.
     */
    public static float focalOverSensorWidth(android.content.Context context,
                                             String choice, List<Info> cams) {
        // Picks the entry whose choice or raw id matches exactly, but never for auto. Otherwise it takes the
        // first entry whose front flag matches whether the choice is "front". So auto or an
        // unknown choice gets the first back entry, which is the main camera.
        try {
            Info chosen = null;
            for (Info c : cams) {
                if ((c.choice.equals(choice) || c.id.equals(choice)) && !isAuto(choice)) { chosen = c; break; }
            }
            if (chosen == null) {
                for (Info c : cams) {
                    if (c.front == "front".equals(choice)) { chosen = c; break; }
                }
            }
            if (chosen == null) return 0f;
            CameraCharacteristics ch = ((CameraManager) context
                    .getSystemService(android.content.Context.CAMERA_SERVICE))
                    .getCameraCharacteristics(chosen.id);
            float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (focals == null || focals.length == 0 || sensor == null
                    || sensor.getWidth() <= 0f) return 0f;
            // Divides by the longer sensor side. For example, 5.6 mm / 7.6 mm gives about 0.74.
            float ratio = focals[0] / Math.max(sensor.getWidth(), sensor.getHeight());
            // Values outside this range are treated as unknown.
            return (ratio > 0.3f && ratio < 3f) ? ratio : 0f;
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * The list order is: back cameras with main first, then the widened-Main entry right after
     * main, then front cameras, then other cameras.
     */
    public static List<Info> list(Context context) {
        List<Info> out = new ArrayList<>();
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) return out;
            List<Raw> back = new ArrayList<>();
            List<Raw> front = new ArrayList<>();
            List<Raw> other = new ArrayList<>();
            for (String id : manager.getCameraIdList()) {
                try {
                    CameraCharacteristics c = manager.getCameraCharacteristics(id);
                    // Skip cameras that do not support the ordinary capture features.
                    int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    // A camera with no capability list is kept.
                    if (caps != null && !contains(caps,
                            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                        continue;
                    }
                    Raw raw = new Raw();
                    raw.id = id;
                    Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                    // Unknown facing (-1) puts the camera in the "other" group.
                    raw.facing = facing == null ? -1 : facing;
                    Size px = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    raw.pixels = px == null ? 0 : (long) px.getWidth() * px.getHeight();
                    Float md = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    raw.minFocus = md == null ? 0f : md;
                    // The zoom ratio range is only reported from Android 11 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                        if (zr != null && zr.getLower() != null) {
                            // Without a reported range, minZoom stays 1 and no widened entry is
                            // made.
                            raw.minZoom = zr.getLower();
                        }
                    }
                    float[] focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    SizeF sensor = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    if (focals != null && focals.length > 0 && sensor != null) {
                        // Example: a 6.4x4.8 mm sensor has an 8.0 mm diagonal. A 5.6 mm lens then
                        // gives 5.6 * 43.267 / 8 ≈ 30.3 mm equivalent.
                        float diag = (float) Math.sqrt(
                                sensor.getWidth() * sensor.getWidth() + sensor.getHeight() * sensor.getHeight());
                        if (diag > 0f) {
                            // Conversion factor to a 35mm equivalent: 43.267mm diagonal.
                            raw.equiv = focals[0] * 43.267f / diag;
                        }
                    }
                    if (raw.facing == CameraCharacteristics.LENS_FACING_BACK) {
                        back.add(raw);
                    } else if (raw.facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        front.add(raw);
                    } else {
                        other.add(raw);
                    }
                } catch (Exception ignored) {
                    // A camera that cannot be described is not offered in the list.
                }
            }
            // The back camera with the most pixels is taken as the main camera
            // and put first.
            int main = 0;
            // The strict > means a tie keeps the earlier camera. With no back cameras this loop
            // does not run.
            for (int i = 1; i < back.size(); i++) {
                if (back.get(i).pixels > back.get(main).pixels) main = i;
            }
            if (main > 0) back.add(0, back.remove(main));

            Map<String, Integer> seen = new HashMap<>();
            float minZoom = 0f; // minimum zoom of the main camera, 0 if not below 1
            int minZoomAt = 0;  // where the widened-Main entry goes
            boolean hasWide = false;
            for (int i = 0; i < back.size(); i++) {
                Raw r = back.get(i);
                String name;
                if (i == 0) {
                    name = "Main";
                } else {
                    float main35 = back.get(0).equiv;
                    // Gives the zoom relative to main. For example, with main at 26 mm, 13 mm
                    // gives 0.5 (Wide) and 77 mm gives about 2.96 (Tele). The result is 0 when
                    // either focal length is unknown, so the camera can only become Macro or
                    // "Camera N".
                    float zoom = (main35 > 0f && r.equiv > 0f) ? r.equiv / main35 : 0f;
                    // Small sensors (up to 3.5 MP) are taken for macro cameras.
                    boolean tiny = r.pixels > 0 && r.pixels <= 3_500_000;
                    // 10 dioptres is 1/10 m, which is 10 cm.
                    boolean closeFocus = r.minFocus >= 10f; // focuses at 10 cm or closer
                    // Zoom between 0.9 and 1.1 counts as the same focal length as main, so it is
                    // neither Wide nor Tele.
                    if (zoom > 0f && zoom < 0.9f) {
                        name = "Wide";
                    } else if (zoom > 1.1f && !tiny) {
                        name = "Tele";
                    } else if (tiny || closeFocus) {
                        name = "Macro";
                    } else {
                        name = "Camera " + (i + 1);
                    }
                }
                if (name.equals("Wide")) hasWide = true;
                // Repeated names get numbers: the first Tele is "Tele", the second is "Tele 2".
                Integer count = seen.get(name);
                seen.put(name, count == null ? 1 : count + 1);
                String shown = count == null ? name : name + " " + (count + 1);
                // substring(7) drops "Camera " and keeps the number, so "Camera 3" becomes "Back
                // 3" here and "Cam 3" below. Locale.ROOT keeps the lowercase result the same
                // whatever the phone's language.
                String human = shown.startsWith("Camera") ? "Back " + shown.substring(7)
                        : "Back – " + shown.toLowerCase(Locale.ROOT);
                String short_ = shown.startsWith("Camera") ? "Cam " + shown.substring(7) : shown;
                // The choice value for a back camera is its Camera2 id.
                out.add(new Info(r.id, false, withMp(human, r.pixels), r.id, short_));
                // Main is always the first entry added, so minZoomAt is 1 and the widened entry
                // goes right after main.
                if (i == 0 && r.minZoom < 0.99f) {
                    minZoom = r.minZoom;
                    minZoomAt = out.size();
                }
            }
            // No back camera was named Wide: offer the main camera zoomed out to
            // its minimum zoom as a Wide entry, right after the main camera.
            if (minZoom > 0f && !hasWide) {
                Raw mainRaw = back.get(0);
                // Rounds to one decimal for the label. For example, 0.55 becomes "0.6x".
                String ratio = (Math.round(minZoom * 10f) / 10f) + "x";
                out.add(minZoomAt,
                        new Info(mainRaw.id, false, "Wide (" + ratio + ")",
                                ZOOM_MIN, "Wide", minZoom));
            }
            for (int i = 0; i < front.size(); i++) {
                Raw r = front.get(i);
                // Only the first front camera uses the "front" choice. Later front cameras use
                // their id.
                String name = i == 0 ? "Front" : "Front " + (i + 1);
                out.add(new Info(r.id, true, withMp(name, r.pixels),
                        i == 0 ? "front" : r.id, i == 0 ? "Front" : "Cam " + r.id));
            }
            for (int i = 0; i < other.size(); i++) {
                Raw r = other.get(i);
                out.add(new Info(r.id, false, withMp("Camera " + r.id, r.pixels),
                        r.id, "Cam " + r.id));
            }
        } catch (Exception e) {
            // Any failure leaves the list empty.
            out.clear();
        }
        return out;
    }

    private static boolean contains(int[] values, int wanted) {
        for (int v : values) if (v == wanted) return true;
        return false;
    }

    private static String withMp(String name, long pixels) {
        if (pixels <= 0) return name;
        // For example, 12,192,768 pixels gives 12 MP. Under 0.5 MP rounds to 0, and then no MP
        // suffix is added.
        int mp = Math.round(pixels / 1_000_000f);
        return mp <= 0 ? name : name + " (" + mp + " MP)";
    }

    /** Short label for a saved choice: the first entry's for automatic, "Cam" when unknown. */
    public static String shortLabelFor(String choice, List<Info> cams) {
        if (cams == null || cams.isEmpty()) return "Cam";
        if (isAuto(choice)) return cams.get(0).shortLabel;
        for (Info c : cams) {
            // Saved choices can match either the choice value, ignoring case, or the raw id.
            if (c.choice.equalsIgnoreCase(choice) || c.id.equals(choice)) return c.shortLabel;
        }
        return "Cam";
    }

    /** True when the choice selects a front camera, including front cameras found in the list. */
    public static boolean isFront(String choice, List<Info> cams) {
        if (choice == null) return false;
        // "front" counts as front even when the list has no front camera.
        if (choice.equalsIgnoreCase("front")) return true;
        if (cams != null) {
            for (Info c : cams) {
                if (c.front && (choice.equalsIgnoreCase(c.choice) || choice.equals(c.id))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAuto(String choice) {
        // Null, empty and "auto" (any case) all mean automatic.
        return choice == null || choice.length() == 0 || choice.equalsIgnoreCase("auto");
    }

    /**
     * Maps a stored choice to something CameraX can use. Automatic maps to the
     * CameraX default back camera; any other value that is not a special choice
     * is taken as a Camera2 id.
     */
    public static CameraSelector selectorFor(String choice, List<Info> cams) {
        if (isAuto(choice)) return CameraSelector.DEFAULT_BACK_CAMERA;
        // choice is non-null from here on. cams must not be null in this branch or the "front"
        // branch.
        if (choice.equalsIgnoreCase(ZOOM_MIN)) {
            for (Info c : cams) {
                // The first back entry that is not the widened one is the main camera, because
                // main is put first.
                if (!c.front && !ZOOM_MIN.equals(c.choice)) return byId(c.id);
            }
            return CameraSelector.DEFAULT_BACK_CAMERA;
        }
        if (choice.equalsIgnoreCase("front")) {
            for (Info c : cams) if (c.front) return byId(c.id);
            return CameraSelector.DEFAULT_FRONT_CAMERA;
        }
        // Any other value is taken as an id, even one not in the list. apply() then checks
        // hasCamera.
        return byId(choice);
    }

    /** Selector that only accepts the camera with this Camera2 id. */
    public static CameraSelector byId(final String wantedId) {
        return new CameraSelector.Builder().addCameraFilter(new CameraFilter() {
            @Override
            public List<CameraInfo> filter(List<CameraInfo> input) {
                List<CameraInfo> out = new ArrayList<>();
                for (CameraInfo info : input) {
                    try {
                        // An info that cannot be read as Camera2 is left out. When nothing
                        // matches, the filter returns an empty list.
                        if (wantedId.equals(Camera2CameraInfo.from(info).getCameraId())) {
                            out.add(info);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return out;
            }
        }).build();
    }

    /**
     * Applies a choice to the camera controller. Returns false when the camera is
     * not available or the switch fails. For the widened-Main entry the controller
     * is put on the first back camera in the list and then zoomed out to the
     * entry's zoom.
     */
    public static boolean apply(LifecycleCameraController controller, String choice, List<Info> cams) {
        try {
            CameraSelector selector = selectorFor(choice, cams);
            // Checked before switching, so a missing camera leaves the current selector in place.
            if (!controller.hasCamera(selector)) return false;
            controller.setCameraSelector(selector);
            scheduleZoom(controller, choice, cams);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the zoom for the widened-Main entry after a delay, twice, so it lands
     * once the camera has started. When the list has that entry, other choices get
     * a plain 1.0 reset, so a leftover minimum zoom never survives camera switches.
     */
    private static void scheduleZoom(final LifecycleCameraController controller,
                                     String choice, List<Info> cams) {
        // Stays 1 for every choice except the widened entry. That makes the 1.0 reset.
        float ratio = 1f;
        boolean isTrick = false;
        for (Info c : cams) {
            if (ZOOM_MIN.equals(c.choice)) {
                isTrick = true;
                if (ZOOM_MIN.equalsIgnoreCase(choice)) ratio = c.zoom;
            }
        }
        // Without a widened entry in the list, the zoom is never touched.
        if (!isTrick) return;
        final float target = ratio;
        // Posts to the main looper so setZoomRatio runs on the main thread, which the controller
        // is used from.
        Handler h = new Handler(Looper.getMainLooper());
        Runnable zoom = new Runnable() {
            @Override public void run() {
                try { controller.setZoomRatio(target); } catch (Exception ignored) { }
            }
        };
        // Tries at 400 ms and again at 1100 ms. Each failure is ignored. These posts are never
        // cancelled, and each switch schedules its own pair.
        h.postDelayed(zoom, 400);
        h.postDelayed(zoom, 1100);
    }

    /**
     * Steps to the next camera in the list and reports which one is now active,
     * or null when there is nothing else to switch to (0 or 1 entries).
     */
    public static Info cycle(LifecycleCameraController controller, List<Info> cams, String current) {
        int n = cams.size();
        if (n < 2) return null;
        // Auto or an unmatched current starts from index 0, so the first step goes to index 1.
        int at = 0;
        if (!isAuto(current)) {
            for (int i = 0; i < n; i++) {
                if (cams.get(i).choice.equalsIgnoreCase(current) || cams.get(i).id.equals(current)) {
                    at = i;
                    break;
                }
            }
        }
        // Tries every other entry once, wrapping around. For example, with n = 4 and at = 3 it
        // tries 0, 1, then 2, and skips any that fail to apply.
        for (int step = 1; step < n; step++) {
            Info next = cams.get((at + step) % n);
            if (apply(controller, next.choice, cams)) return next;
        }
        return null;
    }
}
