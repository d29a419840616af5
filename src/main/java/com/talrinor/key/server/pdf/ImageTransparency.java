package com.talrinor.key.server.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * 类说明：把签章图片的白色背景变为透明
 */
public final class ImageTransparency {

	/** RGB 各分量都不低于此值的像素视为白色背景 */
	private static final int WHITE_THRESHOLD = 240;

	private ImageTransparency() {
	}

	public static byte[] transparencyImage(byte[] png) throws Exception {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				int argb = src.getRGB(x, y);
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = argb & 0xff;
				boolean white = r >= WHITE_THRESHOLD && g >= WHITE_THRESHOLD && b >= WHITE_THRESHOLD;
				dest.setRGB(x, y, white ? argb & 0x00ffffff : argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dest, "png", out);
		return out.toByteArray();
	}
}
