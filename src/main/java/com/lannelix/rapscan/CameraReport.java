/*
 * Assembles a plain-text diagnostic report in one StringBuilder. Device and OS lines come first,
 * then a camera block read from Camera2 characteristics, then the caller's session texts, an
 * optional diagnosis and the debug lines. The camera block settles on a camera id, falling back to
 * the first back-facing camera when none is given. It looks up that id's readable label through
 * Cameras.list and formats the hardware level, stream sizes, sensor, zoom and lens data with the
 * level and sizes helpers. An exception inside the camera block is caught and written into the
 * report as a line, so the later sections are still appended.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the test report text: the phone model and Android version, the camera
 * the scanner uses, what that camera can do, and the sizes, options and debug
 * lines of the current session.
 */
final class CameraReport {

    private CameraReport() {
    }

    static String build(Context context, String version, String cameraId, String analysisText,
                        String previewText, List<String> debugLines, String session) {
        // The short overload passes an empty diagnosis, which the length check in the full
        // overload skips, so no diagnosis text is added.
        return build(context, version, cameraId, analysisText, previewText, debugLines, session, "");
    }

    static String build(Context context, String version, String cameraId, String analysisText,
                        String previewText, List<String> debugLines, String session, String diagnosis) {
        StringBuilder b = new StringBuilder();
        b.append("RapScan test report\n");
        b.append("App version: ").append(version).append('\n');
        b.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        b.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // A null id is treated like an empty one, so both start the back-camera search below.
            String id = cameraId == null ? "" : cameraId;
            if (id.isEmpty() && manager != null) {
                // No camera id was given: describe the first back camera instead.
                for (String candidate : manager.getCameraIdList()) {
                    Integer facing = manager.getCameraCharacteristics(candidate)
                            .get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        id = candidate;
                        break;
                    }
                }
                // This note is written even when the loop found no back camera and id is still
                // empty.
                b.append("Camera id not known to the scanner: described the first back camera.\n");
            }
            String label = "?";
            // label stays "?" when the id is not among the entries Cameras.list returns, for
            // example a camera that list leaves out.
            for (Cameras.Info cam : Cameras.list(context)) {
                if (cam.id.equals(id)) {
                    label = cam.label;
                    break;
                }
            }
            b.append("Camera: id ").append(id).append(" = ").append(label).append('\n');
            // If no back camera was found, id is still empty here, and the exception CameraManager
            // throws for an unknown id ends in the catch at the end of this block.
            CameraCharacteristics c = manager.getCameraCharacteristics(id);

            b.append("Hardware level: ").append(level(c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))).append('\n');

            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                b.append("YUV_420_888 sizes: ").append(sizes(map.getOutputSizes(ImageFormat.YUV_420_888), 0)).append('\n');
                // sizes turns a null or empty result into "none", so a camera with no
                // high-resolution sizes still gets this line.
                b.append("High-res YUV sizes: ").append(sizes(map.getHighResolutionOutputSizes(ImageFormat.YUV_420_888), 0)).append('\n');
                // A limit of 5 keeps only the five largest JPEG sizes by pixel count.
                b.append("Top 5 JPEG sizes: ").append(sizes(map.getOutputSizes(ImageFormat.JPEG), 5)).append('\n');
            } else {
                b.append("Stream sizes: not available\n");
            }

            Rect active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Size pixels = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            SizeF phys = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            b.append("Sensor active array: ").append(active == null ? "?" : active.width() + "x" + active.height()
                    + " at " + active.left + "," + active.top).append('\n');
            b.append("Sensor pixel array: ").append(pixels == null ? "?" : pixels.getWidth() + "x" + pixels.getHeight())
                    .append(", physical ").append(phys == null ? "?" : phys.getWidth() + "x" + phys.getHeight() + " mm")
                    .append('\n');

            Float maxZoom = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            b.append("Max digital zoom: ").append(maxZoom == null ? "?" : String.valueOf(maxZoom)).append('\n');
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices get no zoom ratio
            // line at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                b.append("Zoom ratio range: ").append(zr == null ? "?" : zr.getLower() + " to " + zr.getUpper()).append('\n');
            }

            float[] focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            b.append("Focal lengths (mm): ").append(focal == null ? "?" : Arrays.toString(focal)).append('\n');
            Float minFocus = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            b.append("Min focus distance: ");
            if (minFocus == null) {
                b.append("?");
            } else if (minFocus <= 0f) {
                b.append("0 (fixed focus)");
            } else {
                // Dioptres are inverse metres, so 100 divided by dioptres gives centimetres: 10
                // dioptres gives 10 cm, and 8 dioptres gives 12.5, which rounds to 13 cm.
                b.append(minFocus).append(" diopters = ").append(Math.round(100f / minFocus)).append(" cm");
            }
            b.append('\n');
        } catch (Exception e) {
            // The exception's toString puts its class name and message into the report in place of
            // the remaining camera lines.
            b.append("Camera characteristics could not be read: ").append(e).append('\n');
        }

        b.append("Analysis picture: ").append(analysisText).append('\n');
        b.append("Preview view: ").append(previewText).append('\n');
        b.append("Options: ").append(session).append('\n');
        if (diagnosis != null && diagnosis.length() > 0) {
            b.append(diagnosis);
            // A newline is added only when missing, so the "Last debug lines" header always starts
            // on a fresh line.
            if (!diagnosis.endsWith("\n")) {
                b.append('\n');
            }
        }
        b.append("Last debug lines:\n");
        if (debugLines == null || debugLines.isEmpty()) {
            b.append("  (none)\n");
        } else {
            for (String line : debugLines) {
                b.append("  ").append(line).append('\n');
            }
        }
        return b.toString();
    }

    /**
     * Null maps to "?", and any level not listed, such as EXTERNAL, falls to the default with its
     * raw number.
     */
    private static String level(Integer hw) {
        if (hw == null) return "?";
        switch (hw) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED: return "LIMITED";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL: return "FULL";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: return "LEGACY";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3: return "LEVEL_3";
            default: return "EXTERNAL or other (" + hw + ")";
        }
    }

    /** Sizes as text, largest first. limit 0 means all of them. */
    private static String sizes(Size[] all, int limit) {
        if (all == null || all.length == 0) return "none";
        // Sorting works on a copied list, because sorting the Arrays.asList view would reorder the
        // array passed in.
        List<Size> list = new ArrayList<>(Arrays.asList(all));
        Collections.sort(list, new java.util.Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // Comparing b before a gives largest-first order, and the long cast keeps width
                // times height from overflowing int.
                return Long.compare((long) b.getWidth() * b.getHeight(),
                        (long) a.getWidth() * a.getHeight());
            }
        });
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // A limit of 0 or below never triggers the break, so every size is listed.
            if (limit > 0 && i >= limit) break;
            if (i > 0) b.append(", ");
            b.append(list.get(i).getWidth()).append('x').append(list.get(i).getHeight());
        }
        return b.toString();
    }
}
