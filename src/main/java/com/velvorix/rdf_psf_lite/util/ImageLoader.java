package com.velvorix.rdf_psf_lite.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImageLoader {

	/**
	 * Load image that may be stored in its own file or within a ZIP.
	 * If it is stored in a ZIP, the file name is e.g. c:/temp/content1.zip/DATA/MAP01/abc.jpg
	 * while if it is stored in its own file it is like /tmp/dri123/DATA/MAP01/abc.jpg
	 * @param path Image path, possibly within a ZIP file
	 * @return The loaded image
	 * @throws IOException Reading error, or image not found in ZIP file
	 */
	public static BufferedImage readImage(String path) throws IOException {
		// Disable the ImageIO disk cache
		javax.imageio.ImageIO.setUseCache(false);

		// Both slash styles are accepted after ".zip". The split is made at the first occurrence.
		int i = path.toUpperCase().indexOf(".ZIP/");
		if (i < 0)
			i = path.toUpperCase().indexOf(".ZIP\\");
		if (i >= 0) {
			String zipFilePath = path.substring(0, i + 4);
			String filePathWithinZip = path.substring(i + 5);

			try (ZipFile zf = new ZipFile(zipFilePath)) {
				// The entry lookup uses the text after ".zip/" exactly as given, so backslashes or
				// a wrong case will not be found.
				ZipEntry ze = zf.getEntry(filePathWithinZip);
				if (ze == null)
					throw new IOException("Image '" + path + "' not found in ZIP file");
				try (InputStream ifs = new BufferedInputStream(zf.getInputStream(ze))) {
					return javax.imageio.ImageIO.read(ifs);
				}
			} 
		} else {
			// Image is stored in its own file
			try (InputStream ifs = new BufferedInputStream(new FileInputStream(path))) {
				return javax.imageio.ImageIO.read(ifs);
			}
		}
	}

	public static BufferedImage readTGA(String filePath) throws IOException
	{
		try (InputStream input = new BufferedInputStream(new FileInputStream(filePath))) {
			return ImageLoader.readTGA(input);
		}
	}
	
	/**
	 * Read the specified TGA image and return as BufferedImage
	 */
	public static BufferedImage readTGA(InputStream input) throws IOException
	{
		// Allocates 100 MB for every call and reads the stream until it ends or the buffer is full.
		byte[] buf = new byte[100 * 1024 * 1024]; // XXX No idea yet on how to check whether there is more in the stream
		int n = input.readNBytes(buf, 0, buf.length);
		int offset = 0;

		for (int i = 0; i < 12; i++)
			btoi(buf[offset++]);
		// TGA stores width and height little-endian at bytes 12-15, e.g. bytes 0x20 0x03 give 800.
		int width = btoi(buf[offset++]) + (btoi(buf[offset++]) << 8);
		int height = btoi(buf[offset++]) + (btoi(buf[offset++]) << 8);
		btoi(buf[offset++]);
		btoi(buf[offset++]);
		// Byte 0 is the length of the image ID field that follows the 18 header bytes
		offset += btoi(buf[0]);

		// Byte 16 is bits per pixel. Only 24 (BGR) and 32 (BGRA) are supported.
		if (buf[16] != 24 && buf[16] != 32) {
			throw new IOException("Unsupported TGA format: Bits per pixel = " + buf[16]);
		}
		boolean alpha = buf[16] == 32;

		int[] pixels = new int[width * height];
		// Byte 2 is the image type: 2 means raw true color, 10 means RLE true color.
		if (buf[2] == 2) { // uncompressed TGA format
			for (int i = 0; i < width * height; i++) {
				int b = btoi(buf[offset++]);
				int g = btoi(buf[offset++]);
				int r = btoi(buf[offset++]);
				int a = alpha ? btoi(buf[offset++]) : 255;
				pixels[i] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
				n--;
			}
		} else if (buf[2] == 10) { // RLE compressed TGA format
			int pos = 0;
			while (pos < width * height) {
				// In the packet header, the low 7 bits hold count-1, so header 0x83 means an RLE
				// run of 4 pixels.
				int nb = btoi(buf[offset++]);
				if ((nb & 0x80) == 0) { // raw packet
					for (int i = 0; i <= nb; i++) {
						int b = btoi(buf[offset++]);
						int g = btoi(buf[offset++]);
						int r = btoi(buf[offset++]);
						int a = alpha ? btoi(buf[offset++]) : 255;
						pixels[pos++] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
					}
				} else { // RLE packet
					nb &= 0x7F;
					int b = btoi(buf[offset++]);
					int g = btoi(buf[offset++]);
					int r = btoi(buf[offset++]);
					int a = alpha ? btoi(buf[offset++]) : 255;
					int v = (a << 24) | (r << 16) | (g << 8) | (b << 0);
					for (int i = 0; i <= nb; i++)
						pixels[pos++] = v;
				}
				// n tracks pixels, not bytes, so it only serves as a diagnostic.
				n -= nb + 1;
			}
		} else {
			throw new IOException("Unsupported TGA format: Image type = " + buf[2]);
		}
		if (n != 0)
			// This might be ok. Maybe the buffer was too large, e.g. 100 MB, and we could not read more of the stream than what this image requires...
			System.out.println("Error counting consumed bytes during TGA parsing. Ignoring this error.");

		BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		bimg.setRGB(0, 0, width, height, pixels, 0, width);

		// Flip image upside down unless bit 5 (top-left origin) is set in the header, as rows are
		// stored bottom row first by default
		if ((buf[17] & 0x20) == 0) {
			System.out.println("upside down");

			// Flip by drawing into a new image with a mirrored transform
			BufferedImage bi2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi2.createGraphics();
			g.translate(0, height);
			g.scale(1, -1);
			g.drawImage(bimg, 0, 0, width, height, null);
			bimg = bi2;
		}

		if ((buf[17] & 0x10) != 0) {
			// Bit 4: Right to Left - does not really seem to exist, anyway
			throw new IOException("Right to Left TGA");
		}
		return bimg;
	}

	/**
	 * Convert signed bytes in the BYTE input stream to positive integer values
	 * @param b Byte value in the range -128,-127 .. 126,127
	 * @return Unsigned byte value as integer in the range 0..255
	 */
	private static int btoi(byte b) {
		// e.g. byte -1 becomes 255.
		int a = b;
		return a < 0 ? 256 + a : a;
	}
	
	/**
	 * Write the given bitmap as TGA file
	 * TODO does this really work?
	 * @param image Image
	 * @param out Stream to write to
	 * @throws IOException Writing error
	 */
	public static void writeTGA(BufferedImage image, OutputStream out) throws IOException {
		DataBuffer buffer = image.getRaster().getDataBuffer();
		boolean alpha = image.getColorModel().hasAlpha();
		int w = image.getWidth();
		byte[] data;
		if (buffer instanceof DataBufferByte) {
			byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			// This assumes tightly packed 3- or 4-byte pixels with no row padding.
			if (pixels.length != image.getWidth() * image.getHeight() * (alpha ? 4 : 3))
				throw new IllegalStateException();
			data = new byte[pixels.length];
			// Rows go bottom row first, each left to right. The bytes of a pixel keep their B,G,R
			// order; A,B,G,R pixels move their alpha byte last.
			int bpp = alpha ? 4 : 3;
			for (int i = 0; i < data.length; i++)
				data[i] = pixels[((image.getHeight() - 1 - i / bpp / w) * w + i / bpp % w) * bpp + (alpha ? (i + 1) % 4 : i % 3)]; // Up-side-down
		} else if (buffer instanceof DataBufferInt) {
			int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			if (pixels.length != image.getWidth() * image.getHeight())
				throw new IllegalStateException();
			data = new byte[pixels.length * (alpha ? 4 : 3)];
			if (alpha) {
				for (int i = 0, j = 0; i < data.length; i += 4, j++) { // Up-side-down
					int p = pixels[(image.getHeight() - 1 - j / w) * w + j % w];
					data[i + 0] = (byte) ((p >> 0) & 0xFF); // Blue
					data[i + 1] = (byte) ((p >> 8) & 0xFF); // Green
					data[i + 2] = (byte) ((p >> 16) & 0xFF); // Red
					data[i + 3] = (byte) ((p >> 24) & 0xFF); // Alpha
				}
			} else {
				for (int i = 0, j = 0; i < data.length; i += 3, j++) {
					int p = pixels[(image.getHeight() - 1 - j / w) * w + j % w];
					data[i + 0] = (byte) ((p) & 0xFF); // Blue
					data[i + 1] = (byte) ((p >> 8) & 0xFF); // Green
					data[i + 2] = (byte) ((p >> 16) & 0xFF); // Red
				}
			}
		} else {
			throw new UnsupportedOperationException();
		}

		// Header
		byte[] header = new byte[18];
		header[2] = 2; // True color
		header[12] = (byte) ((image.getWidth() >> 0) & 0xFF);
		header[13] = (byte) ((image.getWidth() >> 8) & 0xFF);
		header[14] = (byte) ((image.getHeight() >> 0) & 0xFF);
		header[15] = (byte) ((image.getHeight() >> 8) & 0xFF);
		header[16] = (byte) (alpha ? 32 : 24);
		// Bits 0-3 hold the 8 alpha bits; bits 4 and 5 stay clear: rows left to right, bottom row first.
		header[17] = (byte) (alpha ? 8 : 0);

		// Footer
		byte[] footer = new byte[26];
		// The footer is 26 bytes: 8 zero bytes for the offsets, then this 17-character signature
		// plus a terminating zero.
		String s = "TRUEVISION-XFILE.";
		for (int i = 0; i < s.length(); i++)
			footer[8 + i] = (byte) s.codePointAt(i);

		// Write the file
		out.write(header);
		out.write(data);
		out.write(footer);
	}

}
