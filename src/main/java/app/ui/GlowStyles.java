/*
 * Shared inner-shadow lists for ShadowDrawable: innerGlow for light-theme controls, edgeGlow for
 * dark-theme controls and sheen for dark-theme cards and panels.
 */
package app.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class GlowStyles {
    public static final List<ShadowSpec> innerGlow = Arrays.asList(
            new ShadowSpec(1.0f, 0.0f, 0xCCFFFFFF), new ShadowSpec(-2.0f, 4.0f, 0x140F1E32));
    public static final List<ShadowSpec> edgeGlow = Collections.singletonList(new ShadowSpec(1.0f, 0.0f, 0x1FFFFFFF));
    public static final List<ShadowSpec> sheen = Arrays.asList(
            new ShadowSpec(1.0f, 0.0f, 0x14FFFFFF), new ShadowSpec(2.0f, 6.0f, 0x0AFFFFFF));
}
