/*
 * Tells two engine layouts apart by probing declared members and builds the matching backend.
 * Classes with any anchor-style field or a defaultAtLux(float) method get RefactorAdapter; all
 * others go to RefactorCoefficientsAdapter, whose constructor and validateClass enforce the full
 * coefficient layout.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class RefactorProfiles {
    /**
     * One listed field or the method is enough; only members declared on the class itself are
     * seen.
     */
    static boolean anchors(Class<?> type) {
        for (String name : new String[] {
            "mLuxSeg0", "mLuxSeg1", "mLuxMax", "mAnchorLux", "mAnchorNit", "mDefNit0"
        }) {
            try {
                type.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException ignored) {
                // 继续识别另一特征族。
            }
        }
        try {
            type.getDeclaredMethod("defaultAtLux", float.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    static CurveBackend create(Object engine, float min, float max) throws Exception {
        return anchors(engine.getClass())
            ? new RefactorAdapter(engine, min, max)
            : new RefactorCoefficientsAdapter(engine, min, max);
    }

    /**
     * Returns defaultAtLux returning float for anchor classes, otherwise getDefaultLogicalBrt
     * returning double after the full layout check; the method is not made accessible here.
     */
    static Method defaultMethod(Class<?> type) throws Exception {
        if (!anchors(type)) {
            RefactorCoefficientsAdapter.validateClass(type);
        }
        String name = anchors(type) ? "defaultAtLux" : "getDefaultLogicalBrt";
        Method method = type.getDeclaredMethod(name, float.class);
        if (method.getReturnType() != (anchors(type) ? float.class : double.class)
            || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("Refactor 默认曲线签名不兼容");
        }
        return method;
    }
}
