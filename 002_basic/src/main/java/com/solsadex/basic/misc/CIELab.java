/*
 * Converts colors between CIE L*a*b* and CIE XYZ, and between Lab and sRGB through Java's built-in
 * CIEXYZ space. fromCIEXYZ divides each component by the D50 white and applies f; toCIEXYZ undoes
 * both steps with fInverse.
 */
package com.solsadex.basic.misc;

import java.awt.color.ColorSpace;

/**
 * CIE L*a*b* color space, computed from and to CIE XYZ; Java's CIEXYZ components are relative to
 * the D50 white point, which is used here as reference white.
 */
public class CIELab extends ColorSpace
{
    private static final long serialVersionUID = 1L;

    /**
     * An XYZ equal to this white maps to L=100, a=0, b=0.
     */
    private static final double[] D50 = { 0.9642, 1.0, 0.8249 };
    private static final double DELTA = 6.0 / 29.0;
    private static final ColorSpace CIEXYZ = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);

    public CIELab()
    {
        super(ColorSpace.TYPE_Lab, 3);
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz)
    {
        double fx = f(xyz[0] / D50[0]);
        double fy = f(xyz[1] / D50[1]);
        double fz = f(xyz[2] / D50[2]);
        return new float[] { (float) (116.0 * fy - 16.0), (float) (500.0 * (fx - fy)), (float) (200.0 * (fy - fz)) };
    }

    @Override
    public float[] toCIEXYZ(float[] lab)
    {
        double fy = (lab[0] + 16.0) / 116.0;
        double fx = fy + lab[1] / 500.0;
        double fz = fy - lab[2] / 200.0;
        return new float[] { (float) (D50[0] * fInverse(fx)), (float) (D50[1] * fInverse(fy)), (float) (D50[2] * fInverse(fz)) };
    }

    @Override
    public float[] fromRGB(float[] rgb)
    {
        return fromCIEXYZ(CIEXYZ.fromRGB(rgb));
    }

    @Override
    public float[] toRGB(float[] lab)
    {
        return CIEXYZ.toRGB(toCIEXYZ(lab));
    }

    private static double f(double t)
    {
        // Above δ³ (about 0.008856) this is the cube root; below, a line that meets it at δ³. For
        // example, t=1 gives f=1 and therefore L=116−16=100.
        return t > DELTA * DELTA * DELTA ? Math.cbrt(t) : t / (3.0 * DELTA * DELTA) + 4.0 / 29.0;
    }

    private static double fInverse(double t)
    {
        // The threshold is δ here because f(δ³)=δ.
        return t > DELTA ? t * t * t : 3.0 * DELTA * DELTA * (t - 4.0 / 29.0);
    }
}
