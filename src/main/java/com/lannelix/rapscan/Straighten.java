package com.lannelix.rapscan;

/**
 * Turns a captured quadrilateral into a plan for a flat, axis-aligned page image:
 * the perspective warp plus its output size.
 */
final class Straighten {

    /** ISO-216 long-side / short-side ratio (A4 = 1 : 1.4142). */
    static final float A4_RATIO = 1.4142f;

    /** The computed warp plus its output size. */
    static final class Plan {
        QuadMap map;
        int w;
        int h;
        /**
         * A copy is kept, so later changes to the caller's array do not affect the plan.
         */
        float[] quad;  // copy of the source quad
    }

    private Straighten() {
    }

    /** Plan for a quad, output size from the quad's own proportions; null when the
     *  quad is missing or cannot be mapped properly. */
    static Plan plan(float[] corners, int maxDim) {
        // Needs four x,y corner pairs. Extra values are ignored.
        if (corners == null || corners.length < 8) {
            return null;
        }
        // size[0] is the output width and size[1] the height.
        int[] size = PageFinder.outputSize(corners, maxDim);
        QuadMap map = QuadMap.quadToRect(corners, size[0], size[1]);
        if (map == null || !map.isProper()) return null;
        Plan plan = new Plan();
        plan.map = map;
        plan.w = size[0];
        plan.h = size[1];
        plan.quad = corners.clone();
        return plan;
    }

    /**
     * Like {@link #plan}, but when the measured aspect lies within about 12% of the
     * A4 ratio the output is forced to exact A4 proportions, keeping the longer side
     * (capped at maxDim) in its orientation. Other aspects use the plain plan.
     */
    static Plan planA4(float[] quad, float aspect, int maxDim) {
        if (quad == null || quad.length < 8) {
            return null;
        }
        // The window is A4_RATIO ±12%: 1.4142 × 0.88 = 1.244496 and 1.4142 × 1.12 = 1.583904.
        if (aspect < 1.244496f || aspect > 1.5839039f) {
            return plan(quad, maxDim);
        }
        int[] size = PageFinder.outputSize(quad, maxDim);
        int width;
        int height;
        // Height ≥ width (a square included) counts as portrait, so the height is kept. For
        // example, 900×1300 with maxDim 2000 gives 919×1300.
        if (size[1] >= size[0]) {
            height = Math.min(maxDim, Math.max(size[1], 2));
            width = Math.max(2, Math.round(height / A4_RATIO));
        } else {
            width = Math.min(maxDim, Math.max(size[0], 2));
            height = Math.max(2, Math.round(width / A4_RATIO));
        }
        QuadMap map = QuadMap.quadToRect(quad, width, height);
        if (map == null || !map.isProper()) return null;
        Plan plan = new Plan();
        plan.map = map;
        plan.w = width;
        plan.h = height;
        plan.quad = quad.clone();
        return plan;
    }

    /**
     * True when the detected rectangle looks like a card rather than a page:
     * card aspect (ID-1 ≈ 1.586) and a confident edge find.
     */
    static boolean looksLikeCard(PageFinder.Result result) {
        // The 1.45–1.584 part of this range also lies inside the planA4 window, so one shape can
        // qualify for both.
        return result != null
                && result.aspect >= 1.45f && result.aspect <= 1.75f   // ID-1 ≈ 1.586
                && result.confidence >= 0.35f;                        // a real edge, not noise
    }
}
