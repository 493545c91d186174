/*
 * Checks how lux-to-nit curves are built from four factors and a floor, and which inputs are
 * refused. It covers both the four-knee plan and the physical route's full curve.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CurvePlanTest {
    private static final float[] LUX = {0, 10, 100, 1000}, NIT = {2, 50, 200, 500};

    @Test
    public void factorsScaleTheKneesAboveTheFloorAndInsideTheRange() throws Exception {
        ThemeCurveOptions dark = ThemeCurveOptions.parse(new JSONObject().put(ThemeCurveOptions.KEY,
                new JSONObject().put("factors", "1.5,1.2,1,2").put("curve_floor_nit", 10)));
        CurvePlan plan = SavedCurve.plan(null, LUX, NIT, 2, 500, dark.factors, dark.floor);
        // Knee by knee: 2×1.5=3 is raised to the floor 10, 50×1.2=60, 200×1=200, and 500×2=1000 is
        // clamped to the maximum 500.
        assertArrayEquals(new float[] {10, 60, 200, 500}, plan.nits(), 1e-4f);
        // 55 lux lies halfway between the knees at 10 and 100 lux, so the plan gives halfway
        // between 60 and 200.
        assertEquals(130, plan.at(55), 1e-3f);
        assertEquals("1.5,1.2,1,2", dark.profile().getString("factors"));
        // A saved base curve is rebuilt through the same factors.
        SavedCurve saved = new SavedCurve(LUX, new float[] {2, 40, 200, 500});
        CurvePlan rebuilt = SavedCurve.plan(saved, LUX, NIT, 2, 500, new float[] {1, 1, 1, 1}, 0);
        assertArrayEquals(new float[] {2, 40, 200, 500}, rebuilt.nits(), 1e-4f);
    }

    @Test
    public void curvesThatWouldFallOrCannotBeScaledAreRefused() {
        // Five at the second knee gives 250, above the next knee's 200, so the curve would fall.
        // Zero is not a positive factor, and three values are not four.
        float[][] factors = {{1, 5, 1, 1}, {1, 0, 1, 1}, {1, 1, 1}};
        for (float[] value : factors) {
            try {
                SavedCurve.plan(null, LUX, NIT, 2, 500, value, 0);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // Stored factor strings with three values, a non-number or a negative value all fail to
        // parse.
        for (String stored : new String[] {"1,1,1", "1,x,1,1", "1,-1,1,1"}) {
            try {
                ThemeCurveOptions.parse(new JSONObject("{\"dark_mode_curve\":{\"factors\":\"" + stored + "\"}}"));
                fail(stored);
            } catch (Exception expected) {
            }
        }
        try {
            // Lux must rise strictly, so the repeated 10 is refused.
            new SavedCurve(new float[] {0, 10, 10}, new float[] {1, 2, 3});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void physicalPreviewReshapesTheFullCurve() throws Exception {
        JSONObject status = new JSONObject().put("curve_backend", "physical_mapping")
                .put("factory_lux", new JSONArray(LUX)).put("factory_logical_nit", new JSONArray(NIT))
                .put("min_logical_nit", 2).put("max_logical_nit", 650)
                .put("factory_full_lux", new JSONArray(new float[] {0, 1, 10, 100, 1000, 5000, 10000}))
                .put("factory_full_nit", new JSONArray(new float[] {1, 5, 50, 200, 500, 600, 700}));
        CurveCompatibility.Curves curves = CurveCompatibility.curves(status, new float[] {2, 1, 1, 1}, 0, true, null);
        // Seven points spread the four factors at positions 3i/6. Point 0 gets 1×2=2, and point 1
        // sits halfway between factors 2 and 1, giving 5×1.5=7.5. The last point's 700 is clamped
        // to the maximum 650.
        assertArrayEquals(new float[] {2, 7.5f, 50, 200, 500, 600, 650}, curves.baselineNit, 1e-4f);
        curves = CurveCompatibility.curves(status, new float[] {1, 1, 1, 1}, 60, true, null);
        // With unit factors, only the floor of 60 and the maximum of 650 change the curve.
        assertArrayEquals(new float[] {60, 60, 60, 200, 500, 600, 650}, curves.baselineNit, 1e-4f);
    }
}
