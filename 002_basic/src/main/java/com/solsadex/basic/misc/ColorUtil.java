package com.solsadex.basic.misc;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Static color helpers; distances are measured in CIELab rather than RGB.
 */
public class ColorUtil
{
	private static final ColorSpace CIEXYZ_COLOR_SPACE = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
	private static final ColorSpace S_RGB_COLOR_SPACE  = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	private static final ColorSpace CIELAB_COLOR_SPACE = new CIELab();

	/** Distance measure between 2 colors, computed in the CIELab color space.
	 */
	public static double distance(Color color1, Color color2)
	{
		// Euclidean distance over the components; for example, differences of 3 and 4 in two
		// components and 0 in the third give 5.
		float[] cp1 = getCIELab(color1);
		float[] cp2 = getCIELab(color2);

		double f = 0;

		for (int i = 0; i < cp1.length; i++)
		{
			float g = cp1[i] - cp2[i];
			f+=g*g;
		}

		return Math.sqrt(f);
	}


	/** Distance measure between 2 sRGB colors, computed in the CIELab color space.
	 */
	public static double distance(int rgb1, int rgb2)
	{
		// Each int is read as packed 0xRRGGBB; any alpha bits are ignored.
		float[] cp1 = getCIELab(S_RGB_COLOR_SPACE, rgb1);
		float[] cp2 = getCIELab(S_RGB_COLOR_SPACE, rgb2);

		double f = 0;

		for (int i = 0; i < cp1.length; i++)
		{
			float g = cp1[i] - cp2[i];
			f+=g*g;
		}

		return Math.sqrt(f);
	}



    /** opposite color, used for example to put labels on the color, when the distance
     * mathematical distance between the color and its opposite get sto weak, white
     * is returned.
     */
    public static Color oppositeColor(Color aColor)
    {
        if (aColor != null)
        {
            // Per-channel inversion, for example (100,150,200) gives (155,105,55). Alpha is not
            // carried over.
            Color opposite = new Color(255 - aColor.getRed(), 255 - aColor.getGreen(), 255 - aColor.getBlue());

            // Near mid-gray the inverse is almost the same color, so white is used instead.
            if (distance(opposite, aColor) < 0.5) return Color.WHITE;
            else return opposite;
        }
        else
        {
            // A null color yields black rather than null.
            return Color.BLACK;
        }
    }

    /** transform a color into its string htlm representation <code>#rrggbb</code> where rr, gg, bb are hexadecimal
     * conversion of the color RGB values (see {@code Color}).
     */
    public static String colorToString(Color c)
    {
        return getHtmlColor(c);
    }

    /** retrieve a new color from a string representation previously created by
     *  a call to colorToString.
     */
    public static Color stringToColor(String colorStr)
    {
    	if (colorStr == null || colorStr.isBlank())
    	{
    		return null;
    	}

    	// Only the full form "#rrggbb" is parsed here; any other string starting with '#' falls
    	// through to the last branch.
    	if (colorStr.startsWith("#") && colorStr.length() == 7)
    	{
    		String red   = colorStr.substring(1, 3);
    		String green = colorStr.substring(3, 5);
    		String blue  = colorStr.substring(5, 7);

    		try
    		{
    			return new Color(Integer.parseInt(red, 16), Integer.parseInt(green, 16), Integer.parseInt(blue, 16));
    		}
    		catch (NumberFormatException e)
    		{
    			return null;
    		}
    	}
    	else if (colorStr.startsWith("rgb("))
    	{
    		// Drops "rgb(" and the last character. Parts with spaces, such as " 2", fail parseInt
    		// and give null, and values outside 0..255 make Color throw IllegalArgumentException,
    		// which is not caught.
    		String[] components = colorStr.substring(4, colorStr.length() - 1).split(",");

    		if (components != null && components.length == 3)
    		{
    			try
    			{
    				return new Color(Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2]));
    			}
    			catch (NumberFormatException e)
    			{
    				return null;
    			}
    		}
    	}
    	else
    	{
            int i = NumberUtil.intValue(colorStr);

            // Integer.MIN_VALUE is treated as the no-number result of NumberUtil.intValue.
            if (i != Integer.MIN_VALUE)
            {
            	return new Color(i);
            }
    	}

		return null;
    }

    public static Color getDisabledColor(Color aColor)
	{
    	if (aColor == null)
    	{
    		return null;
    	}

		float[] hsb = new float[3];

		Color.RGBtoHSB(aColor.getRed(), aColor.getGreen(), aColor.getBlue(), hsb);

		float hue        = hsb[0];
		float saturation = hsb[1];
		float brightness = hsb[2];

		// Halves saturation and keeps 90% of brightness; pure red (255,0,0) becomes (230,115,115).
		return new Color(Color.HSBtoRGB(hue, saturation * .5f, brightness * .9f));
	}

    /** provide for a given color a string starting with a sharp # and then  the hexadecimal values of the colors red, green, blue.
     */
	public static String getHtmlColor(Color color)
	{
		if (color == null)
		{
			return null;
		}


        int red   = color.getRed();
        int green = color.getGreen();
        int blue  = color.getBlue();

        // toHexString gives lower-case digits without leading zeros, so values below 16 are
        // padded, for example 10 becomes "0a". Alpha is not written.
        String sRed   = Integer.toHexString(red);
        String sGreen = Integer.toHexString(green);
        String sBlue  = Integer.toHexString(blue);

        if (sRed.length() == 1)
        {
            sRed = "0" + sRed;
        }

        if (sGreen.length() == 1)
        {
            sGreen = "0" + sGreen;
        }

        if (sBlue.length() == 1)
        {
            sBlue = "0" + sBlue;
        }

        return "#" + sRed + sGreen + sBlue;
	}

	/**
     * Gets the color components from the specified RGB pixel in a
     * ColorSpace.  If the compArray argument is null, the components are
     * returned in a new array.
     * @param rgb the RGB pixel to be converted.
     * @param colorSpace The ColorSpace in which the pixel is expressed.
     * @param cspace The ColorSpace to which this pixel is converted.
     * @param compArray the array to receive the normalized components.
     * @return the normalized components in cspace of the specified pixel.
     */
    private static float[] getColorComponents(int rgb, ColorSpace colorSpace, ColorSpace cspace, float[] compArray)
    {
        float[] tmp, tmpout;

        // Unpacks 0xRRGGBB and scales each channel to 0..1 as ColorSpace expects; 0x336699 gives
        // 0.2, 0.4, 0.6.
        int red   = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8)  & 0xFF;
        int blue  = (rgb >> 0)  & 0xFF;

        float[] f = new float[3];

        f[0] = red   / 255.0F;
        f[1] = green / 255.0F;
        f[2] = blue  / 255.0F;

        tmp  = colorSpace.toCIEXYZ(f);
        tmpout = cspace.fromCIEXYZ(tmp);

        // A supplied compArray must hold at least tmpout.length elements, or arraycopy throws.
        if (compArray != null)
        {
        	System.arraycopy(tmpout, 0, compArray, 0, tmpout.length);
        }

        return compArray == null ? tmpout : compArray;
    }

    private static float[] getCIELab(ColorSpace colorSpace, int rgb)
    {
    	float[] xyzc = getColorComponents(rgb, colorSpace, CIEXYZ_COLOR_SPACE, null);
    	return CIELAB_COLOR_SPACE.fromCIEXYZ(xyzc);
    }

    private static float[] getCIELab(Color c)
    {
    	// With a null array, getColorComponents returns a new one.
    	float[] xyzc  = c.getColorComponents(CIEXYZ_COLOR_SPACE, null);
    	return CIELAB_COLOR_SPACE.fromCIEXYZ(xyzc);
    }

    private ColorUtil(){}
}
