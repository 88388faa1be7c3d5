package ch.dorlavo.speedtest.library.data.model;

/**
 * A ServerDataUpload element: CDATA text like ServerDataDownload, the placeholder for the upload
 * data that the server puts in its place.
 */
public class ServerDataUpload extends ServerDataDownload {
}
