/*
 * Shader state for the resample draws used by SplitPass. setParams stores a four-component vector
 * and raises bit 64. The next applyFlags uploads that vector to uniform slot 6 and passes the
 * remaining bits on to RenderState. Mode 1 binds the program found by the name figures, while
 * other modes carry a two-entry program table named by shaderNames.
 */
package app.render;

import android.opengl.GLES20;
import geom.Vector4;
import mojo.RenderState;
import mojo.ShaderProgram;

public final class ResamplePass extends RenderState {
    public static ResamplePass instance;
    public static ResamplePass secondary;

    public final int mode;
    public final Vector4 params;
    public static final String[] shaderNames = {"resample_magic", "resample_bicubic"};

    @Override
    public void applyFlags(int bits) {
        switch (mode) {
            case 0:
                if ((bits & 64) != 0) shader.setVec4Uniform(6, params);
                // In mode 0, & -3 removes only bit 2 before the bits go to the base class.
                super.applyFlags(bits & -3);
                break;
            default:
                if ((bits & 64) != 0) {
                    Vector4 p = params;
                    int location = shader.uniformLocations[6];
                    // Other modes write the uniform directly and skip the write when the shader
                    // has no location for slot 6; bit 33554432 also loads the identity matrix into
                    // slot 7.
                    if (location != -1) GLES20.glUniform4f(location, p.x, p.y, p.z, p.w);
                }
                if ((bits & 33554432) != 0) shader.setMatrixUniform(7, RenderState.IDENTITY);
                super.applyFlags(bits);
                break;
        }
    }

    @Override
    public void markDirty() {
        switch (mode) {
            case 0:
                super.markDirty();
                // Raising bit 64 after the base markDirty makes the next applyFlags upload params
                // again.
                flags |= 64;
                break;
            default:
                super.markDirty();
                flags |= 64;
                break;
        }
    }

    public void setParams(float x, float y, float z, float w) {
        Vector4 p = params;
        p.x = x;
        p.y = y;
        p.z = z;
        p.w = w;
        flags |= 64;
    }

    public ResamplePass(int mode) {
        super();
        this.mode = mode;
        switch (mode) {
            case 1:
                params = new Vector4();
                shader = ShaderProgram.findProgram("figures");
                break;
            default:
                params = new Vector4();
                programs = new ShaderProgram[2];
                programNames = shaderNames;
                break;
        }
    }
}
