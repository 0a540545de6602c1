/*
 * Holds a local 2D affine matrix together with source, parent and result matrices and scratch
 * vectors. setTransform rebuilds the local matrix and immediately refreshes lerpScratch and
 * inverseMatrix from it, so fromMatrix and parentMatrix must already hold their values before the
 * call.
 */
package app.sprite;

import geom.AffineTransform;
import geom.Vector2;

public final class Transform2D
{
    public float scale = 1.0f;
    
    public float scaleX;
    
    public float scaleY;
    
    public float skewX;
    
    public float skewY;
    
    public float offsetX;
    
    public final AffineTransform localMatrix = new AffineTransform();
    
    public final AffineTransform fromMatrix = new AffineTransform();
    
    public final AffineTransform toMatrix = new AffineTransform();
    
    public final AffineTransform lerpScratch = new AffineTransform();
    
    public final AffineTransform parentMatrix = new AffineTransform();
    
    public final AffineTransform worldMatrix = new AffineTransform();
    
    public final AffineTransform inverseMatrix = new AffineTransform();
    
    public final Vector2 positionVec = new Vector2();
    
    public final Vector2 originVec = new Vector2();
    
    public final Vector2 pivotVec = new Vector2();
    
    public final AffineTransform combinedMatrix = new AffineTransform();
    
    /**
     * Builds rows [m00·c, −m11·s, offsetX] and [m00·s, m11·c, offsetY], where c is the third
     * argument and s the fourth, which are also stored in scale and scaleX. Example: m00 2, m11 1,
     * c 0, s 1 gives m00 0, m01 −1, m10 2, m11 0.
     */
    public final void setTransform(float m00, float m11, float cos, float skewX, float offsetX, float offsetY)
    {
        scale = cos;
        scaleX = skewX;
        AffineTransform affine = localMatrix;
        affine.m00 = m00 * cos;
        affine.m01 = -(m11 * skewX);
        affine.m02 = offsetX;
        affine.m10 = m00 * skewX;
        affine.m11 = m11 * cos;
        affine.m12 = offsetY;
        lerpScratch.multiply(fromMatrix, affine);
        inverseMatrix.multiply(parentMatrix, affine);
    }
}
