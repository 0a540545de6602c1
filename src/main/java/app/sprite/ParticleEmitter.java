/*
 * Binds a render state to the "particles" shader program and uploads the emit count and five
 * Vector4 tracks as uniforms. applyFlags uploads a value only when that value's flag bit is set,
 * then passes the same flags to the base class. markDirty adds those bits to the inherited flags
 * after the base marking.
 */
package app.sprite;

import geom.Vector4;

import mojo.ShaderProgram;
import mojo.RenderState;

public final class ParticleEmitter extends RenderState
{
    public static ParticleEmitter instance;
    
    public int emitCount;
    
    public final Vector4 positionTrack = new Vector4();
    
    public final Vector4 velocityTrack = new Vector4();
    
    public final Vector4 colorTrack = new Vector4();
    
    public final Vector4 sizeTrack = new Vector4();
    
    public final Vector4 rotationTrack = new Vector4();
    
    public ParticleEmitter()
    {
        shader = ShaderProgram.findProgram("particles");
    }
    
    @Override
    public final void applyFlags(int flags)
    {
        if ((flags & 128) != 0)
        {
            shader.setVec4Uniform(7, positionTrack);
        }
        if ((flags & 256) != 0)
        {
            shader.setVec4Uniform(8, velocityTrack);
        }
        if ((flags & 64) != 0)
        {
            // emitCount goes to slot 6 through setColorUniform, not setVec4Uniform like the
            // tracks.
            shader.setColorUniform(6, emitCount);
        }
        if ((flags & 512) != 0)
        {
            shader.setVec4Uniform(9, colorTrack);
        }
        if ((flags & 1024) != 0)
        {
            shader.setVec4Uniform(10, sizeTrack);
        }
        if ((flags & 2048) != 0)
        {
            shader.setVec4Uniform(11, rotationTrack);
        }
        super.applyFlags(flags);
    }
    
    @Override
    public final void markDirty()
    {
        super.markDirty();
        // 32704 is 64 + 128 + … + 16384, bits 6 through 14; this covers the six bits applyFlags
        // tests and also 4096, 8192 and 16384.
        flags |= 32704;
    }
}
