/*
 * Serves JPEG thumbnails for uploaded assets and for image files under the web application's
 * location. Each thumbnail is made on first request and cached on disk in a thumbs subdirectory
 * beside its source. service hands each request to dispatchCommand, which parses width, height and
 * either an asset id or a path from the path info, checks access, then streams the cached or newly
 * made JPEG. createThumbnail decodes the source by file extension, normalises its colour, scales
 * it, optionally watermarks it and encodes it; if that fails, createPlaceholderThumbnail draws an
 * icon or the extension text instead. The static icon map and the directory settings are set
 * during init and shared by all instances.
 */
package com.garlemex.servlets.content;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;
import com.garlemex.servlets.upload.model.Upload;
import com.garlemex.util.FileUtils;
import com.garlemex.util.Utils;
import com.imagero.reader.ImageProducerAdapter;
import com.imagero.reader.ImageReader;
import com.imagero.reader.ReaderFactory;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageProducer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.media.jai.BorderExtenderConstant;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.PersistenceException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;

public class ThumbnailController extends BaseServlet {

	/**
	 * Instance logger named after the runtime class, so subclasses log under their own name.
	 */
	Logger log = Logger.getLogger(this.getClass());

	protected static final String ACCESS_ERROR = "You do not have access to this thumbnail.";
	/**
	 * Sentinel view name telling service that the response body has already been written, so no
	 * forward must happen.
	 */
	protected static final String VIEW_IMAGE = "IMAGE";

	protected static final String MSG_THUMBNAIL_ERROR = "Unable to create thumbnail.";

	/** The directory in which to store thumbnails */
	protected static String THUMBS_DIRECTORY = "/thumbs";

	/**
	 * Relative to location; replaced during init when the "iconsDirectory" init parameter is set,
	 * and shared by every instance because it is static.
	 */
	protected static String ICONS_DIRECTORY = "/icons";

	/**
	 * JPEG quality for watermarked thumbnails; createThumbnail switches to DOWNLOAD_ENCODE_QUALITY
	 * when no overlay is drawn.
	 */
	protected static float THUMBNAIL_ENCODE_QUALITY = 0.75f;

	protected static float DOWNLOAD_ENCODE_QUALITY = 1.0f;

	/**
	 * Resolved against location when the watermark is loaded; an empty value turns watermarking
	 * off in dispatchCommand and the first getThumbnail overload.
	 */
	protected static String IMAGE_WATERMARK = "/WEB-INF/etc/watermark.png";

	/**
	 * Largest width or height, in pixels, that a user outside ADMINISTRATOR_GROUP may request for
	 * an asset; 400x400 passes, 401x100 is refused.
	 */
	protected static Integer SECURITY_THRESHOLD = 400;

	/**
	 * The JDO class handed to db.load in getAsset; whatever it loads is cast to Upload.
	 */
	protected Class UPLOAD_CLASS = Upload.class;

	/**
	 * Group name checked with isInGroup for oversize asset thumbnails and for every path-based
	 * request.
	 */
	protected static String ADMINISTRATOR_GROUP = "SUPERUSER";

	/** Icon file names keyed by file extension */

	private static HashMap ICONS = new HashMap();

	/*** IMAGE UTILITY VARIABLES ***/

	protected static final ColorModel COLOR_MODEL_RGB = new ComponentColorModel(
			ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 },
			false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);

	/**
	 * Band-combine matrix with one row per output band and one column per source band plus a
	 * constant column, so a four-band RGBA source keeps only its first three bands unchanged.
	 */
	public static final double[][] MATRIX_STRIP_ALPHA = {
			{ 1.0, 0.0, 0.0, 0.0, 0.0 }, { 0.0, 1.0, 0.0, 0.0, 0.0 },
			{ 0.0, 0.0, 1.0, 0.0, 0.0 } };

	public static final double[][] MATRIX_CONVERT_16_TO_8 = {
			{ 0.5, 0.0, 0.0, 0.0 }, { 0.0, 0.5, 0.0, 0.0 },
			{ 0.0, 0.0, 0.5, 0.0 } };

	///////////////////////////////////////////////////
	// INITIALIZATION
	///////////////////////////////////////////////////

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Registers this instance as the "thumbnailController" attribute so that other code
		// holding the application context can call it.
		application.setAttribute("thumbnailController", this);

		log.debug("*** about to call init");

		// Icons are scanned once here; files added to the icons directory later are not seen until
		// init runs again.
		this.initIcons(config);
	}// init

	/**
	 * Fills ICONS from the icons directory, mapping a dotted prefix of each JPEG file name to that
	 * file name; createPlaceholderThumbnail looks up source extensions in this map.
	 */
	public void initIcons(ServletConfig config) {
		log.debug("*** ThumbnailController initIcons called");
		File iconDir = null;
		// Configure the icon to be used based on the content type

		// retrieve the icons directory from the servlet init parameters
		String iconsDir = config.getInitParameter("iconsDirectory");
		log.debug("*** iconsDirectory = " + iconsDir);
		if (iconsDir != null) {
			ICONS_DIRECTORY = iconsDir;
		} else {
			log
					.debug("config error: iconsDirectory has not been set in web.xml - using default");
		}

		// The directory is taken relative to location, so an iconsDirectory value such as "/icons"
		// must start with a separator.
		iconDir = new File(location + ICONS_DIRECTORY);

		log.debug("Attempting to load icons from: " + iconDir);

		// Leaves ICONS without new entries, so placeholders fall back to drawing the extension as
		// text.
		if (!iconDir.isDirectory()) {
			log.debug("config error: ICON_DIR is not a directory");
			return;
		}

		log.debug("icon config GOOD. dir=" + ICONS_DIRECTORY);

		String[] iconList = iconDir.list();
		String tempExtension;
		for (int i = 0; i < iconList.length; i++) {
			// Add only jpgs to our HashMap
			if (iconList[i].endsWith(".jpg") || iconList[i].endsWith(".jpeg")) {
			    // Uses the text before the first dot as the key, so "pdf.jpg" is stored under
			    // ".pdf", matching the dotted extension createPlaceholderThumbnail cuts from a
			    // source path.
			    tempExtension = "." + iconList[i].substring(0,iconList[i].indexOf("."));
				
		      log.debug("placing "+ tempExtension +" into icon HashMap");
		      
		      // A repeated key overwrites the earlier entry, so if both "pdf.jpg" and "pdf.jpeg"
		      // exist, whichever File.list returns last wins.
		      ICONS.put(tempExtension, iconList[i]);
		  }
		}
	}

	///////////////////////////////////////////////////
	// COMMAND DISPATCHER
	///////////////////////////////////////////////////

	/**
	 * Requests go through the main servlet and are passed to dispatchCommand to
	 * determine what to do.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Used only if dispatchCommand throws something other than the two caught exceptions, in
		// which case the exception leaves service before this value is read.
		String nextPage = VIEW_MAIN;

		try {
			// Every normal path through dispatchCommand returns VIEW_IMAGE, so a forward happens
			// only after an AccessException or LoginException escapes it.
			nextPage = dispatchCommand(request, response);
		} catch (AccessException ae) {
			log.debug("", ae);
			nextPage = VIEW_ACCESS_DENIED;
		} catch (LoginException le) {
			nextPage = VIEW_LOGIN;
		}

		// Skipping the forward for VIEW_IMAGE is needed because the JPEG bytes may already be
		// committed to the response.
		if (!VIEW_IMAGE.equals(nextPage)) {
			this.log.debug("PageController FORWARDING TO: " + nextPage);
			RequestDispatcher dispatcher = this.getServletContext()
					.getRequestDispatcher(nextPage);
			dispatcher.forward(request, response);
		}

	}// service

	/**
	 * Parses the request, enforces access, makes the thumbnail if it is not cached, and writes it
	 * as image/jpeg. Application, persistence and I/O errors are logged and end the request with
	 * whatever was written; only access and login exceptions reach service.
	 */
	protected String dispatchCommand(HttpServletRequest request,
			HttpServletResponse response) throws LoginException,
			AccessException {
		String nextPage = VIEW_MAIN;
		OutputStream out = null;

		try {
			// Path info looks like "/120/80/42" or "/120/80/some/dir/file.png"; removing the
			// leading slash leaves three fields for the split below.
			String command = request.getPathInfo();
			// remove leading slash
			command = command.substring(1);

			Integer width;
			Integer height;
			Integer imageId = null;
			String sourceFile = null;
			// Stays true on the path-based branch, so those thumbnails are always made with the
			// watermark and cached under a name without ".no".
			boolean doOverlay = true;

			// /width/height/imageID (or /width/height/file path)

			String[] parsedCommands = command.split("/", 3);

			// With a limit of 3, "120/80/some/dir/file.png" yields "120", "80" and
			// "some/dir/file.png", so the path keeps its inner slashes; a non-numeric third field
			// is read as a path instead of an asset id.
			try {
				width = convertInteger(parsedCommands[0]);
				height = convertInteger(parsedCommands[1]);
				try {
					imageId = new Integer(parsedCommands[2]);
				} catch (NumberFormatException nfe) {
					sourceFile = parsedCommands[2];
				}
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// Fewer than three fields ends up here; the AppException is caught below and the
				// request ends without an image body.
				throw new AppException(
						"dispatchCommand called without enough parameters");
			}

			// check to see if the user has access
			IUser user = (IUser) request.getSession().getAttribute("user");

			// Asset branch: the user must be attached to the upload, and the source path comes
			// from the stored link rather than from the request.
			if (imageId != null) {

				Upload asset = getAsset(imageId);
				if (!asset.hasUser(user)) {
					throw new AccessException(ACCESS_ERROR);
				}

				// A watermark is applied only when a watermark path is configured and the asset
				// itself asks for one.
				if (!Utils.isEmpty(IMAGE_WATERMARK) && asset.isWatermark())
					doOverlay = true;
				else
					doOverlay = false;

				// check to see if the requested thumbnail is over the security
				// threshold
				// if so, does the user have Administrator access?
				if ((height > SECURITY_THRESHOLD || width > SECURITY_THRESHOLD)
						&& !user.isInGroup(ADMINISTRATOR_GROUP)) {
					// Reached when either dimension is over SECURITY_THRESHOLD and the user is not
					// an administrator; for example, 500x50 is refused.
					throw new AccessException(
							"Maximum thumbnail size threshold exceeded");
				}

				// The stored link is appended directly to location, so it is expected to start
				// with a separator.
				sourceFile = location + asset.getLink();

			} else {
				// no Asset ID, this is an icon
				// only Administrators may access the icons
				sourceFile = "/" + sourceFile;

				// Path-based requests are for administrators only.
				if (!user.isInGroup(ADMINISTRATOR_GROUP))
					throw new AccessException(ACCESS_ERROR);

				// Compares canonical paths, so ".." segments or symlinks that resolve outside
				// location are refused.
				if (!isWithinDirectory(sourceFile, location))
					throw new AccessException(ACCESS_ERROR);

			}

			// The cache name encodes size and overlay flag, so each width, height and overlay
			// choice gets its own cached file.
			String thumbLocation = getThumbLocation(sourceFile, width, height,
					doOverlay);

			log.debug("thumbLocation: " + thumbLocation);
			File thumbFile = new File(thumbLocation);
			// An existing file is served as is; to regenerate it, call createThumbnail directly,
			// since it overwrites the target.
			if (!thumbFile.exists()) {
				try {
					createThumbnail(sourceFile, thumbLocation, width, height,
							doOverlay);
				} catch (Exception e) {
					// Any failure to render the real image falls back to an icon or text
					// placeholder at the same cache path, and that placeholder is then served on
					// later requests too.
					createPlaceholderThumbnail(sourceFile, thumbLocation,
							width, height);
				}
			}

			// The content type is set before the body is written; the thumbnail is read fully into
			// memory and then sent in one write.
			response.setContentType("image/jpeg");
			out = response.getOutputStream();
			byte[] thumbBytes = FileUtils.getFileAsBytes(thumbFile);
			out.write(thumbBytes);

		} catch (AppException ae) {
			// Errors here only log at debug level; the client sees whatever was written so far,
			// possibly an empty body.
			log.debug("", ae);
			return VIEW_IMAGE;
		} catch (PersistenceException pe) {
			log.debug("", pe);
			return VIEW_IMAGE;
		} catch (IOException ioe) {
			log.debug("", ioe);
			return VIEW_IMAGE;
		} finally {
			// Runs on every path, including the early returns from the catch blocks.
			closeStream(out);
		}

		// finally (non-error) return the ACTUAL next page
		return VIEW_IMAGE;
	}// dispatchCommand

	/**
	 * Returns cached or newly made thumbnail bytes for internal callers, without any user or size
	 * checks; watermarking depends only on whether IMAGE_WATERMARK is set. Returns null on
	 * application, persistence or I/O errors.
	 */
	protected byte[] getThumbnail(Integer imageId, int width, int height) {
		boolean doOverlay = true;
		String sourceFile = null;
		byte[] thumbBytes = null;

		try {
			if (imageId != null) {
				Upload asset = getAsset(imageId);

				// Unlike dispatchCommand, the asset's own watermark flag is not consulted here.
				if (Utils.isEmpty(IMAGE_WATERMARK)) {
					doOverlay = false;
				}

				sourceFile = location + asset.getLink();
			}

			String thumbLocation = getThumbLocation(sourceFile, width, height,
					doOverlay);

			File thumbFile = new File(thumbLocation);
			if (!thumbFile.exists()) {
				try {
					createThumbnail(sourceFile, thumbLocation, width, height,
							doOverlay);
				} catch (Exception e) {
					createPlaceholderThumbnail(sourceFile, thumbLocation,
							width, height);
				}
			}

			thumbBytes = FileUtils.getFileAsBytes(thumbFile);
		} catch (AppException ae) {
			log.debug("", ae);
		} catch (PersistenceException pe) {
			log.debug("", pe);
		} catch (IOException ioe) {
			log.debug("", ioe);
		}

		return thumbBytes;

	}// getThumbnail

	/**
	 * Same as the overload above, except that the caller chooses doOverlay, which also selects the
	 * ".no" cache name.
	 */
	protected byte[] getThumbnail(Integer imageId, int width, int height,
			boolean doOverlay) {
		String sourceFile = null;
		byte[] thumbBytes = null;

		try {
			if (imageId != null) {
				Upload asset = getAsset(imageId);

				sourceFile = location + asset.getLink();
			}

			String thumbLocation = getThumbLocation(sourceFile, width, height,
					doOverlay);

			File thumbFile = new File(thumbLocation);
			if (!thumbFile.exists()) {
				try {
					createThumbnail(sourceFile, thumbLocation, width, height,
							doOverlay);
				} catch (Exception e) {
					createPlaceholderThumbnail(sourceFile, thumbLocation,
							width, height);
				}
			}

			thumbBytes = FileUtils.getFileAsBytes(thumbFile);
		} catch (AppException ae) {
			log.debug("", ae);
		} catch (PersistenceException pe) {
			log.debug("", pe);
		} catch (IOException ioe) {
			log.debug("", ioe);
		}

		return thumbBytes;

	}// getThumbnail

	/**
	 * Like getThumbnail, but opens the cached file as a stream instead of reading it into memory;
	 * returns null on error.
	 */
	protected InputStream getThumbnailStream(Integer imageId, int width,
			int height, boolean doOverlay) {
		String sourceFile = null;
		InputStream thumbStream = null;

		try {
			if (imageId != null) {
				Upload asset = getAsset(imageId);

				sourceFile = location + asset.getLink();
			}

			String thumbLocation = getThumbLocation(sourceFile, width, height,
					doOverlay);

			File thumbFile = new File(thumbLocation);
			if (!thumbFile.exists()) {
				try {
					createThumbnail(sourceFile, thumbLocation, width, height,
							doOverlay);
				} catch (Exception e) {
					createPlaceholderThumbnail(sourceFile, thumbLocation,
							width, height);
				}
			}

			// The caller owns this stream and must close it.
			thumbStream = new FileInputStream(thumbFile);
		} catch (AppException ae) {
			log.debug("", ae);
		} catch (PersistenceException pe) {
			log.debug("", pe);
		} catch (IOException ioe) {
			log.debug("", ioe);
		}

		return thumbStream;

	}// getThumbnailStream

	/**
	 * Pads the image by edge pixels on every side with a constant value, so a 100x50 image with
	 * edge 2 becomes 104x54.
	 */
	public static RenderedOp border(RenderedOp image, int edge, double edgeColor) {
		ParameterBlock params = new ParameterBlock();
		params.addSource(image);
		params.add(edge);
		params.add(edge);
		params.add(edge);
		params.add(edge);
		double[] fill = { edgeColor };
		params.add(new BorderExtenderConstant(fill));
		params.add(edgeColor);
		return JAI.create("border", params);
	}

	/**
	 * Use JAI to create the thumbnail - this can be called to forceably
	 * replace a thumbnail
	 */
	protected synchronized void createThumbnail(String sourceFile,
			String thumbFile, int targetWidth, int targetHeight,
			boolean doOverlay) throws AppException {
		// Thumbnail directory derived exactly as in getThumbLocation, so the mkdirs below creates
		// the directory that thumbFile points into.
		String thumbDir = sourceFile.substring(0,
				sourceFile.lastIndexOf("/") + 1)
				+ THUMBS_DIRECTORY + "/";
		this.log.debug("**** ImageController.createThumbnail(" + sourceFile
				+ ", " + thumbDir + ", " + thumbFile + ")");

		FileSeekableStream ss = null;

		// The extension keeps its leading dot; a path with no dot gets an empty extension and goes
		// to the generic "fileload" decoder.
		String extension = sourceFile.lastIndexOf(".") < 0 ? "" : sourceFile
				.substring(sourceFile.lastIndexOf("."));

		try {

			RenderedOp source = null;

			// Opened before decoding and closed in the finally block, because the JAI codec
			// operations read from it.
			ss = new FileSeekableStream(sourceFile);

			ParameterBlock loadParams = new ParameterBlock();
			loadParams.add(ss);

			if (".jpeg".equalsIgnoreCase(extension)
					|| ".jpg".equalsIgnoreCase(extension)) {
				// JPEG sources get their fourth band inverted with invertChannel; images with
				// three bands or fewer are returned unchanged by that method.
				source = JAI.create("jpeg", loadParams);

				// invert the fourth channel, if the image has one
				source = invertChannel(source, 3);

			} else if (".tiff".equalsIgnoreCase(extension)
					|| ".tif".equalsIgnoreCase(extension)) {
				source = JAI.create("tiff", loadParams);
			} else if (".png".equalsIgnoreCase(extension)) {
				source = JAI.create("png", loadParams);
			} else if (".gif".equalsIgnoreCase(extension)) {
				source = JAI.create("gif", loadParams);
				// GIF data goes through coerceRgb to get a three-band sRGB byte layout before the
				// colour checks below.
				source = coerceRgb(source);
			} else if (".pdf".equalsIgnoreCase(extension)) {

				// PDFs are rendered from their first page only; a document with no pages is
				// reported as a thumbnail failure.
				PDDocument document = PDDocument.load(sourceFile);
				if (document.getNumberOfPages() < 1) {
					this.log.debug("ERROR PDF NO PAGES: "
							+ "ImageController.createThumbnail(" + sourceFile
							+ ", " + thumbDir + ", " + thumbFile + ")");
					document.close();
					throw new AppException(MSG_THUMBNAIL_ERROR);
				}
				List pages = document.getDocumentCatalog().getAllPages();
				PDPage page = (PDPage) pages.get(0);
				BufferedImage bImage = page.convertToImage();
				document.close();

				Image awtImage = Toolkit.getDefaultToolkit().createImage(
						bImage.getSource());
				ParameterBlock pb = new ParameterBlock();
				pb.add(awtImage);

				// "awtImage" wraps the AWT image as a JAI source, and the "null" operation turns
				// it into the RenderedOp that the rest of the pipeline expects.
				RenderedOp op = JAI.create("awtImage", pb);
				ParameterBlock pb2 = new ParameterBlock();
				pb2.addSource(op);
				source = JAI.create("null", pb2);

			} else if (".psd".equalsIgnoreCase(extension)) {
				ImageReader reader = ReaderFactory.createReader(sourceFile);

				int layers = reader.getImageCount();

				// Uses the reader's last image index, getImageCount() - 1.
				ImageProducer ip = reader.getProducer(layers - 1);
				// set the producer's scaling optimization mode
				((ImageProducerAdapter) ip)
						.setOptimizeScalingFor(1);
				Image awtImage = Toolkit.getDefaultToolkit().createImage(ip);
				ParameterBlock pb = new ParameterBlock();
				pb.add(awtImage);

				RenderedOp op = JAI.create("awtImage", pb);
				ParameterBlock pb2 = new ParameterBlock();
				pb2.addSource(op);
				source = JAI.create("null", pb2);

			} else {
				// Any other extension is left for JAI to detect from the file contents.
				source = JAI.create("fileload", sourceFile);
			}

			// output details about the current image
			outputImageParams(source);

			// Colour data is read from the decoded source before any conversion, so the 16-bit
			// test further down uses the original depth.
			ColorModel cm = source.getColorModel();
			int numChannels = cm.getNumComponents();
			int bitsPerPixel = cm.getPixelSize();

			// strip alpha channel from transparent PNGs - otherwise they
			// will be BLACK
			if (".png".equalsIgnoreCase(extension)
					&& cm.getTransparency() != ColorModel.OPAQUE) {

				// Translucent PNGs lose their alpha band here. Other sources with four colour
				// components are treated as CMYK and converted to RGB; the two cases do not both
				// apply.
				source = stripAlphaChannel(source);

			} else if (cm.getNumComponents() == 4) {

				// convert CMYK to RGB
				source = convertCMYKtoRGB(source);
			}

			// resize image to specified width and hight
			source = scaleImage(source, targetWidth, targetHeight);

			// add a watermark?
			if (doOverlay) {
				// The watermark is applied after scaling, so it is sized against the thumbnail
				// rather than the full image.
				source = overlayWatermark(source, source.getWidth(), source
						.getHeight());
			}

			// Bits per band from the original model; for example, 48-bit RGB gives 48 / 3 = 16 and
			// is reduced to 8 bits per band.
			if (bitsPerPixel / numChannels == 16) {
				// image is 16 bit - convert to 8 bit
				source = convert16BitTo8Bit(source);
			}

			// make sure the thumbs directory exists
			File outDir = new File(thumbDir);
			// mkdirs does nothing if the directory already exists.
			outDir.mkdirs();

			JPEGEncodeParam encodeParam = new JPEGEncodeParam();

			// Watermarked output uses 0.75; without an overlay the quality is raised to 1.0 before
			// encoding.
			encodeParam.setQuality(THUMBNAIL_ENCODE_QUALITY);
			if (!doOverlay) {
				// NO OVERLAY, this must be a view/download - increase the
				// quality
				encodeParam.setQuality(DOWNLOAD_ENCODE_QUALITY);
			}

			// The "filestore" operation writes the whole pipeline to thumbFile, overwriting any
			// earlier file.
			JAI.create("filestore", source, thumbFile, "jpeg", encodeParam);
		} catch (Exception e) {
			this.log.debug("", e);
			// Every decode or encode failure, including Errors caught below, is turned into the
			// same AppException, which callers use as the signal to make a placeholder.
			throw new AppException(MSG_THUMBNAIL_ERROR);
		} catch (Throwable t) {
			this.log.debug("", t);
			throw new AppException(MSG_THUMBNAIL_ERROR);
		} finally {
			// Closed even on failure; the PDF and PSD branches do not use this stream's data.
			closeStream(ss);
		}

	}// createThumbnail

	protected synchronized void createPlaceholderThumbnail(String sourceFile,
			String thumbFile, int targetWidth, int targetHeight)
			throws AppException {
		String thumbDir = sourceFile.substring(0,
				sourceFile.lastIndexOf("/") + 1)
				+ THUMBS_DIRECTORY + "/";
		this.log.debug("**** ImageController.create*Placeholder*Thumbnail("
				+ sourceFile + ", " + thumbFile + ")");

		// The lookup key keeps its dot and case, so ".PDF" does not find an icon stored under
		// ".pdf".
		String extension = sourceFile.lastIndexOf(".") < 0 ? "" : sourceFile
				.substring(sourceFile.lastIndexOf("."));

		try {

			String icon = null;

			if (ICONS.get(extension) != null) {
				icon = (String) ICONS.get(extension);
			}

			log.debug("*** match text: " + icon);

			// use the icon for the content type if there is one, otherwise
			// draw the extension as text
			BufferedImage thumbBi = null;

			if (icon != null) {

				// Icons are read from location plus ICONS_DIRECTORY, the same directory scanned by
				// initIcons.
				String path = location + ICONS_DIRECTORY + File.separator
						+ icon;
				log.debug("path = " + path);

				// load icon image
				FileSeekableStream ss;

				ss = new FileSeekableStream(path);

				ParameterBlock loadParams = new ParameterBlock();
				loadParams.add(ss);

				RenderedOp overlayOp = JAI.create("jpeg", loadParams);

				// Fitted within the target keeping its aspect ratio and never enlarged, then
				// trimmed to one pixel less than the target on the right and bottom.
				overlayOp = scaleImage(overlayOp, targetWidth, targetHeight);

				overlayOp = cropRightAndBottom(overlayOp, 1.0f, targetWidth,
						targetHeight);

				thumbBi = overlayOp.getAsBufferedImage();
				closeStream(ss);

			} else {

				// A new TYPE_INT_RGB image starts black, and only the extension text is drawn on
				// it.
				thumbBi = new BufferedImage(targetWidth, targetHeight,
						BufferedImage.TYPE_INT_RGB);

				Graphics2D g2d = thumbBi.createGraphics();

				g2d.setFont(new Font("ARIAL", Font.BOLD, 26));

				if (targetHeight > 0) {
					// The text is placed from the centre with fixed offsets; for 120x80 it starts
					// at (36, 43). Sources with no extension draw an empty string.
					g2d.drawString(extension, (targetWidth / 2) - 24,
							(targetHeight / 2) + 3);
				}

			}

			// make sure the thumbs directory exists
			File outDir = new File(thumbDir);
			// Creates the thumbs directory, derived as in createThumbnail, before the filestore
			// write.
			outDir.mkdirs();

			// encode this image into a jpg
			JPEGEncodeParam encodeParam = new JPEGEncodeParam();
			encodeParam.setQuality(THUMBNAIL_ENCODE_QUALITY);
			JAI.create("filestore", thumbBi, thumbFile, "jpeg", encodeParam);

		} catch (Exception e) {
			this.log.debug("", e);
			// Callers in this class catch AppException, so a failed placeholder leaves no cached
			// file and no image bytes.
			throw new AppException(MSG_THUMBNAIL_ERROR);
		} catch (Throwable t) {
			this.log.debug("", t);
			throw new AppException(MSG_THUMBNAIL_ERROR);
		}

	}// create*Placeholder*Thumbnail

	/**
	 * Crops from the origin to width - edge by height - edge, so edge 1.0 on a 100x80 request
	 * keeps 99x79.
	 */
	public RenderedOp cropRightAndBottom(RenderedOp image, float edge,
			float width, float height) {

		try {

			ParameterBlock params = new ParameterBlock();
			params.addSource(image);
			params.add(0f);
			params.add(0f);
			params.add(width - edge);
			params.add(height - edge);

			return JAI.create("crop", params);

		} catch (Exception e) {

			// just eat it - not the end of the world if we can't trim that
			// line
			log
					.debug(
							"Error trying to crop edge from thumbnail, ignoring attempt and continuing forward ["
									+ "edge=" + edge + ", width=" + width
									+ ", height=" + height + "]", e);
			// Any crop failure returns the uncropped image instead of failing the placeholder.
			return image;
		}

	}// crop

	/**
	 * Tells whether path resolves to baseDir itself or to something inside it, after both are made
	 * canonical.
	 */
	private boolean isWithinDirectory(String path, String baseDir)
			throws IOException {
		// A null base becomes "", whose canonical path is the process working directory.
		String base = new File(baseDir == null ? "" : baseDir)
				.getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling such as "/srv/app2/x" from matching the base
		// "/srv/app".
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Builds the cache path from the source path, size and overlay flag; for example,
	 * "/data/up/photo.png" at 120x80 with no overlay gives
	 * "/data/up//thumbs/photo.png.120x80.no.jpg".
	 */
	public String getThumbLocation(String sourceFile, int width, int height,
			boolean doOverlay) {

		String dir = sourceFile.substring(0, sourceFile.lastIndexOf("/") + 1)
				+ THUMBS_DIRECTORY + "/";

		// The full source file name, extension included, is kept, so "a.png" and "a.jpg" get
		// separate thumbnails.
		String filename = sourceFile.substring(sourceFile.lastIndexOf("/") + 1);

		StringBuffer thumbLink = new StringBuffer(256);
		thumbLink.append(dir).append(filename).append(".").append(width).append(
				"x").append(height);
		// The ".no" marker keeps unwatermarked thumbnails apart from watermarked ones of the same
		// size.
		if (!doOverlay)
			thumbLink.append(".no");

		thumbLink.append(".jpg");

		return thumbLink.toString();

	}// getThumbLocation

	/**
	 * Loads one upload record by id in read-only mode inside a transaction opened here; the
	 * database is handed to closeJDODatabase even when the load throws.
	 */
	protected Upload getAsset(Integer id) throws PersistenceException {
		Database db = null;
		Upload output = null;

		try {
			// get the database
			db = this.getJDODatabase();
			db.begin();

			log.debug("UPLOAD CLASS: " + UPLOAD_CLASS);
			output = (Upload) db.load(UPLOAD_CLASS, id, Database.ReadOnly);

		} finally {
			closeJDODatabase(db);
		}
		return output;
	}// getAsset

	/**
	 * Shrinks the source to fit inside the target box while keeping its aspect ratio, and never
	 * enlarges it.
	 */
	protected RenderedOp scaleImage(RenderedOp source, int targetWidth,
			int targetHeight) {
		this.log.debug("scaleImage: " + source + ", tw: " + targetWidth
				+ " th: " + targetHeight);

		// fit the image within the target width and height, keeping its
		// aspect ratio
		float thumbWidth = targetWidth;
		float thumbHeight = targetHeight;

		// Example: target 100x100 (ratio 1.0) and image 400x200 (ratio 2.0); the image is wider,
		// so height becomes (int)(100 / 2.0) = 50 and the scale factor is 50 / 200 = 0.25, giving
		// about 100x50.
		double thumbRatio = (double) targetWidth / targetHeight;
		int imageWidth = source.getWidth();
		int imageHeight = source.getHeight();
		double imageRatio = (double) imageWidth / imageHeight;

		float scaleFactor = 0;
		if (thumbRatio < imageRatio) {
			thumbHeight = (int) (thumbWidth / imageRatio);
			scaleFactor = thumbHeight / imageHeight;
		} else {
			thumbWidth = (int) (thumbHeight * imageRatio);
			scaleFactor = thumbWidth / imageWidth;
		}

		this.log.debug("THUMB WIDTH: " + thumbWidth + " THUMB HEIGHT: "
				+ thumbHeight + " SCALE FACTOR: " + scaleFactor);

		// don't scale an image larger than the original!
		if (scaleFactor >= 1) {
			// A factor of 1 or more returns the image unchanged; for example, a 50x50 image fitted
			// into 100x100 gives 100 / 50 = 2.
			return source;
		}

		RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		// SubsampleAverage averages the source pixels in each output pixel, which suits reduction;
		// the render-quality hint is passed along with it.
		return JAI.create("SubsampleAverage", source,
				new Double(scaleFactor), new Double(scaleFactor), hints);
	}// scale

	/**
	 * Reformats the source as a three-band byte image with a banded sample model and the opaque
	 * sRGB colour model, for sources such as GIFs.
	 */
	protected RenderedOp coerceRgb(RenderedOp source) {

		// we're going to use BandedSampleModel
		SampleModel sm = RasterFactory.createBandedSampleModel(
				DataBuffer.TYPE_BYTE, source.getWidth(), source.getHeight(), 3);

		ImageLayout layout = new ImageLayout();
		layout.setColorModel(COLOR_MODEL_RGB);
		layout.setSampleModel(sm);

		HashMap map = new HashMap();
		map.put(JAI.KEY_IMAGE_LAYOUT, layout);

		RenderingHints hints = new RenderingHints(map);

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source);

		// The layout in the hints, not the parameter block, carries the target colour and sample
		// models to the "format" operation.
		return JAI.create("format", pb, hints);

	}// coerceRgb

	/**
	 * Draws the watermark PNG, fitted inside the given size and never enlarged, centred over a
	 * BufferedImage copy of the source. Returns the source unchanged if the watermark file cannot
	 * be read.
	 */
	protected RenderedOp overlayWatermark(RenderedOp source, int targetWidth,
			int targetHeight) {
		this.log.debug("overlayWatermark: " + source);

		Graphics2D g = null;
		FileSeekableStream ss = null;

		try {
			ss = new FileSeekableStream(location + IMAGE_WATERMARK);

			ParameterBlock loadParams = new ParameterBlock();
			loadParams.add(ss);

			RenderedOp overlayOp = JAI.create("png", loadParams);

			overlayOp = scaleImage(overlayOp, targetWidth, targetHeight);

			// draw the overlayed image
			BufferedImage overlay = overlayOp.getAsBufferedImage();
			BufferedImage src = source.getAsBufferedImage();

			g = src.createGraphics();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			// Centres the overlay and clamps at zero; for a 200x100 image and an 80x80 overlay it
			// is drawn at (60, 10).
			g.drawImage(overlay,
					Math.max((src.getWidth() - overlay.getWidth()) / 2, 0),
					Math.max((src.getHeight() - overlay.getHeight()) / 2, 0),
					null);

			ParameterBlock pb = new ParameterBlock();
			pb.addSource(src);

			// Wraps the drawn BufferedImage so the result stays a RenderedOp for the later
			// pipeline steps.
			return JAI.create("null", pb);

		} catch (IOException ioe) {
			this.log.debug("Could not load watermark image", ioe);
			// Only I/O errors are caught here; other failures propagate into createThumbnail's
			// catch and lead to a placeholder.
			return source;
		} finally {
			if (g != null) {
				g.dispose();
			}
			closeStream(ss);
		}
	}// overlayWatermark

	/**
	 * Keeps the first three bands, using MATRIX_STRIP_ALPHA, which expects a four-band source.
	 */
	protected RenderedOp stripAlphaChannel(RenderedOp source) {
		this.log.debug("stripAlphaChannel: " + source);

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source);
		pb.add(MATRIX_STRIP_ALPHA);

		return JAI.create("bandcombine", pb);
	}// stripAlphaChannel

	/**
	 * Replaces each sample of one band with 255 minus its value, over the whole image in memory;
	 * for example, 200 becomes 55. It assumes 8-bit samples.
	 */
	public RenderedOp invertChannel(RenderedOp source, int channel) {

		this.log.debug("invertChannel: " + source + " channel: " + channel);

		// copyData returns a writable raster separate from the source, so the edits below do not
		// alter the input operation.
		WritableRaster raster = source.copyData();

		int w = raster.getWidth();
		int h = raster.getHeight();
		int numBands = raster.getNumBands();

		// Channel is zero-based, so channel 3 needs at least four bands.
		if (numBands < channel + 1) {
			this.log.warn("invertChannel() WARNING: requested channel: "
					+ channel + " but image only has " + numBands
					+ " bands -Skipping");
			return source;
		}

		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				int val = raster.getSample(x, y, channel);
				val = 255 - val;
				raster.setSample(x, y, channel, val);
			}

		ParameterBlock pb = new ParameterBlock();
		pb.add(new BufferedImage(source.getColorModel(), raster, false, null));
		// The edited raster is rewrapped with the source's own colour model and turned back into a
		// RenderedOp.
		return JAI.create("AWTImage", pb);
	}// invertChannel

	/**
	 * Builds an 8-bit byte copy of a 16-bit image by keeping the high byte of each sample, then
	 * labels it with the RGB colour model.
	 */
	public RenderedOp convert16BitTo8Bit(RenderedOp source) {

		this.log.debug("convert16BitTo8Bit: " + source);

		WritableRaster raster = source.copyData();

		int w = raster.getWidth();
		int h = raster.getHeight();
		int numBands = raster.getNumBands();

		this.log.debug("WIDTH: " + w + " HEIGHT: " + h + " BANDS: " + numBands);

		// Pixel-interleaved bytes with band offsets 0, 1 and 2 and a row stride of width times
		// bands.
		SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
				w, h, numBands, w * numBands, new int[] { 0, 1, 2 });

		DataBuffer db = new DataBufferByte(w * h * numBands);
		WritableRaster output = Raster
				.createWritableRaster(sm, db, new Point(0, 0));

		for (int c = 0; c < numBands; c++) {
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++) {
					int val = raster.getSample(x, y, c);
					// Dividing by 256 keeps the high byte: 65535 becomes 255 and 512 becomes 2.
					int corrected = val / 256;
					// Logs a sample only every 100 pixels in both directions, to keep debug output
					// small.
					if ((x % 100 == 0) && (y % 100 == 0)) {
						this.log.debug("x: " + x + " y: " + y + " c: " + c
								+ " val: " + val + " /2: " + (byte) corrected);
					}
					output.setSample(x, y, c, (byte) corrected);
				}
		}

		// coerceData returns a colour model matching the raster's alpha-premultiplied state; false
		// means not premultiplied.
		ColorModel cm = COLOR_MODEL_RGB.coerceData(output, false);
		ParameterBlock pb = new ParameterBlock();
		pb
				.add(new BufferedImage(cm, output, false, null));

		RenderedOp out = JAI.create("AWTImage", pb);

		// output some of the image's parameters
		outputImageParams(out);

		return out;

	}// convert16BitTo8Bit

	/**
	 * Treats the image as CMYK using the ICC profile file under WEB-INF/profiles and converts it
	 * to sRGB with the same data type. Any exception is logged and the last successful step is
	 * returned.
	 */
	public RenderedOp convertCMYKtoRGB(RenderedOp op) {
		this.log.debug("convertCMYKtoRGB: " + op);

		try {
			// generate an ICC profile from a file in the WEB_INF directory
			ICC_Profile cmyk_profile = ICC_Profile.getInstance(location
					+ "/WEB-INF/profiles/USWebCoatedSWOP.icc");

			// create a colour space from this profile
			ICC_ColorSpace cmyk_icp = new ICC_ColorSpace(cmyk_profile);

			// create a corresponding colour model
			ColorModel cmyk_cm = RasterFactory.createComponentColorModel(op
					.getSampleModel().getDataType(), cmyk_icp, false, false,
					Transparency.OPAQUE);

			// Tell the rendering hints about this new colour model for the
			// image
			// we are about to process
			ImageLayout cmyk_il = new ImageLayout();
			cmyk_il.setColorModel(cmyk_cm);
			RenderingHints cmyk_hints = new RenderingHints(
					JAI.KEY_IMAGE_LAYOUT, cmyk_il);

			// First relabels the data with the CMYK colour model through a layout hint, without
			// changing the samples, so that colorconvert knows the source space.
			ParameterBlockJAI pb = new ParameterBlockJAI("format");
			pb.addSource(op);
			pb.setParameter("datatype", op.getSampleModel().getDataType());
			op = JAI.create("format", pb, cmyk_hints);

			/** create RGB RenderedOp from CMYK RenderedOp ***/

			// get the sRGB color space
			ColorSpace rgb_icp = ColorSpace
					.getInstance(ColorSpace.CS_sRGB);

			// create a corresponding color model
			ColorModel rgb_cm = RasterFactory.createComponentColorModel(op
					.getSampleModel().getDataType(), rgb_icp, false, false,
					Transparency.OPAQUE);

			// Tell the rendering hints about this new colour model for the
			// image
			// we are about to process
			ImageLayout rgb_il = new ImageLayout();
			// Asks for a sample model that matches the RGB colour model, since the band count
			// drops from four to three.
			rgb_il.setSampleModel(rgb_cm.createCompatibleSampleModel(op
					.getWidth(), op.getHeight()));
			RenderingHints rgb_hints = new RenderingHints(
					JAI.KEY_IMAGE_LAYOUT, rgb_il);

			ParameterBlockJAI pb2 = new ParameterBlockJAI("colorconvert");
			pb2.addSource(op);
			pb2.setParameter("colormodel", rgb_cm);
			// colorconvert maps the pixels from the CMYK profile space into sRGB.
			op = JAI.create("colorconvert", pb2, rgb_hints);

		} catch (Exception ex) {
			log.debug("", ex);
		}

		// If colorconvert failed, this is the relabelled CMYK image from the format step, not the
		// input.
		return op;
	}

	// IMAGE DETAIL OUTPUT

	protected void outputImageParams(RenderedOp source) {
		// Debug logging only; nothing here changes the image, so it can be removed from the
		// pipeline safely.
		this.log.debug("IMAGE: " + source + " WIDTH: " + source.getWidth()
				+ " HEIGHT: " + source.getHeight());

		// get the color model
		ColorModel cm = source.getColorModel();
		if (cm != null) {
			this.log.debug("Color model: " + cm.toString());
			this.log.debug("Number of color components: "
					+ cm.getNumComponents());
			this.log.debug("Bits per pixel: " + cm.getPixelSize());
			this.log.debug("Alpha: " + cm.hasAlpha());

			ColorSpace cs = cm.getColorSpace();
			if (cs != null) {
				this.log.debug("Color Space: " + cs.toString());
				this.log.debug("Type: " + cs.getType());
			}

			// Other transparency values are not logged.
			switch (cm.getTransparency()) {
			case ColorModel.BITMASK:
				this.log.debug("Transparency: bitmask");
				break;
			case ColorModel.OPAQUE:
				this.log.debug("Transparency: opaque");
				break;

			case ColorModel.TRANSLUCENT:
				this.log.debug("Transparency: translucent");
				break;
			}// switch
		} else {
			this.log.debug("No color model.");
		}

		// get the sample model
		SampleModel sm = source.getSampleModel();
		if (sm != null) {
			this.log.debug("Sample model: " + sm.toString());

			int dataType = sm.getDataType();

			// Only byte and unsigned short data types are named; others log nothing.
			if (dataType == DataBuffer.TYPE_BYTE) {
				this.log.debug("Data type: byte");
			} else if (dataType == DataBuffer.TYPE_USHORT) {
				this.log.debug("  Data type: short");
			}// if

			// Stride and band offsets are logged only for pixel-interleaved layouts.
			if (sm instanceof PixelInterleavedSampleModel) {
				PixelInterleavedSampleModel pism = (PixelInterleavedSampleModel) sm;
				this.log.debug("  pixel stride: " + pism.getPixelStride());
				this.log.debug("  scanline stride: "
						+ pism.getScanlineStride());
				int[] bo = pism.getBandOffsets();
				this.log.debug("  band offsets: ");
				for (int b = 0; b < bo.length; b++) {
					this.log.debug("    " + bo[b]);
				}
			}// if
		} else {
			this.log.debug("No sample model.");
		}// if
	}// outputImageParams

	/**
	 * Converts a <code>Image</code> into a <code>BufferedImage</code>
	 * 
	 * @param image
	 *            The <code>Image</code> to be converted.
	 * @return The converted <code>BufferedImage</code>
	 */
	private BufferedImage toBufferedImage(Image image) {
		// Takes its size from the image itself, so this overload relies on ImageIcon below to make
		// the size known.
		this.log.debug("toBufferedImage( " + image + " )");
		return toBufferedImage(image, image.getWidth(null), image
				.getHeight(null));
	}// toBufferedImage

	/**
	 * Converts a <code>Image</code> into a <code>BufferedImage</code>
	 * 
	 * @param image
	 *            The <code>Image</code> to be converted.
	 * @param targetWidth
	 *            The desired width of the <code>BufferedImage</code>.
	 * @param targetHeight
	 *            The desired height of the <code>BufferedImage</code>
	 * @return The converted <code>BufferedImage</code>
	 */
	private BufferedImage toBufferedImage(Image image, int targetWidth,
			int targetHeight) {
		this.log.debug("toBufferedImage( " + image + ", " + targetWidth + ", "
				+ targetHeight + " )");

		// ImageIcon loads the image fully before returning, so its pixels are ready when it is
		// drawn.
		image = new ImageIcon(image).getImage();
		BufferedImage bufferedImage = new BufferedImage(targetWidth,
				targetHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = bufferedImage.createGraphics();
		g.setColor(Color.white);
		// Fills the background with white first, so transparent areas come out white and not black
		// in the RGB result.
		g.fillRect(0, 0, targetWidth, targetHeight);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bufferedImage;
	}// toBufferedImage
}// class
