package de.tordevo.rocket.model.data2;

/**
 * Names of the download packages and content folders.
 */
public class Paths {

	/** The TOC package of an issue (download). */
	public static final String TOC = "toc";
	/** The TOC folder in an issue's content folder ({@code <issue>/content/toc}). */
	public static final String TOC_DIR = "toc";
	/** The common package (download). */
	public static final String COMMON_PACKAGE = "common";
}
