/*
 * Renaming a constant would leave stored preference values that no longer match any name.
 */
package cloud.torviria.abdulrahmansudais;

/**
 * How a podcast plays by default. The DEFAULT_PLAY_MODE list preference stores these names.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
