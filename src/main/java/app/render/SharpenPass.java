/*
 * Shader state driven by PulsePass: bit 64 uploads casParams to uniform slot 6, bit 128 uploads
 * ditherParams to slot 7, and the remaining bits, with bit 2 cleared, go to RenderState.
 */
package app.render;

import geom.Vector4;
import mojo.RenderState;
import mojo.ShaderProgram;

public final class SharpenPass extends RenderState {
    public static SharpenPass instance;
    public static final String[] shaderNames = {"sharpen_cas", "sharpen_cas_dither"};

    public final Vector4 casParams;
    public final Vector4 ditherParams;

    @Override
    public void applyFlags(int bits) {
        if ((bits & 64) != 0) shader.setVec4Uniform(6, casParams);
        if ((bits & 128) != 0) shader.setVec4Uniform(7, ditherParams);
        super.applyFlags(bits & -3);
    }

    @Override
    public void markDirty() {
        super.markDirty();
        // 192 is 64 | 128, so both vectors are uploaded again after a reset.
        flags |= 192;
    }

    public SharpenPass() {
        this.casParams = new Vector4();
        this.ditherParams = new Vector4();
        programs = new ShaderProgram[2];
        programNames = shaderNames;
    }
}
