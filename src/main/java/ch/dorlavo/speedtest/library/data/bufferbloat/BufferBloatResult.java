package ch.dorlavo.speedtest.library.data.bufferbloat;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

/**
 * This class combines the raw results from all sub measurements into a final summary
 */
public class BufferBloatResult extends Result {
    /**
     * Any phase may be null; from() stores its arguments exactly as given, without checks.
     */
    private BufferBloatPhaseResult unsaturated = null;
    private BufferBloatPhaseResult saturatedDownload = null;
    private BufferBloatPhaseResult saturatedUpload = null;

    /**
     * Private, so the only way to create instances is from().
     */
    private BufferBloatResult() {
    }

    /**
     * Creates the summary object using all results from the sub measurements
     *
     * @param unsaturated       The result before the download/upload was fully saturated
     * @param saturatedDownload The result while the download was saturated
     * @param saturatedUpload   The result while the upload was saturated
     * @return Summary of the measurement
     */
    public static BufferBloatResult from(BufferBloatPhaseResult unsaturated,
                                         BufferBloatPhaseResult saturatedDownload,
                                         BufferBloatPhaseResult saturatedUpload) {
        // No validation is done, so invalid or null phase results pass through unchanged.
        BufferBloatResult result = new BufferBloatResult();
        result.unsaturated = unsaturated;
        result.saturatedDownload = saturatedDownload;
        result.saturatedUpload = saturatedUpload;
        return result;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.BUFFERBLOAT_RESULT;
    }

    /**
     * Gets an object with the results of the unsaturated phase.
     *
     * @return {@link BufferBloatPhaseResult} that contains the values of the unsaturated phase
     */
    public BufferBloatPhaseResult getUnsaturated() {
        return unsaturated;
    }

    /**
     * Gets an object with the results of the download saturated phase.
     *
     * @return {@link BufferBloatPhaseResult} that contains the values of the download saturated phase
     */
    public BufferBloatPhaseResult getSaturatedDownload() {
        return saturatedDownload;
    }

    /**
     * Gets an object with the results of the upload saturated phase.
     *
     * @return {@link BufferBloatPhaseResult} that contains the values of the upload saturated phase
     */
    public BufferBloatPhaseResult getSaturatedUpload() {
        return saturatedUpload;
    }

    /**
     * Nothing to recompute, because each phase already holds its own statistics.
     */
    @Override
    public void recalculateResult() {

    }

    @Override
    public String toString() {
        // Each phase is printed with its own toString, and a null phase prints as "null".
        return "BufferBloatResultextends{" +
                "unsaturated=" + unsaturated +
                ", saturatedDownload=" + saturatedDownload +
                ", saturatedUpload=" + saturatedUpload +
                '}';
    }
}
