/*
 * Runs one background engine job chosen by taskId. 0 calls DocumentEnhancer.pruneOldFiles with
 * 43200000L. 1, 2 and any other id each load the pipeline models first, then the deblur, detection
 * or recognition model in turn.
 */
package app.imaging;

public final class EngineTask implements Runnable {
    public final int taskId;

    public EngineTask(int i) {
        this.taskId = i;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
                DocumentEnhancer.pruneOldFiles(43200000L);
                return;
            case 1:
                // Any Throwable from model loading is swallowed, so a failed load ends the task
                // quietly. Case 0 has no such guard, so its failure propagates.
                try {
                    DocumentEnhancer documentEnhancer2 = DocumentEnhancer.INSTANCE;
                    // The pipeline models are loaded before the specific model in every loading
                    // case; keep that order.
                    DocumentEnhancer.loadPipelineModels();
                    DocumentEnhancer.loadDeblurModel();
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 2:
                try {
                    DocumentEnhancer documentEnhancer3 = DocumentEnhancer.INSTANCE;
                    DocumentEnhancer.loadPipelineModels();
                    DocumentEnhancer.loadDetModel();
                    return;
                } catch (Throwable th2) {
                    return;
                }
            default:
                try {
                    DocumentEnhancer documentEnhancer4 = DocumentEnhancer.INSTANCE;
                    DocumentEnhancer.loadPipelineModels();
                    DocumentEnhancer.loadRecModel();
                    return;
                } catch (Throwable th3) {
                    return;
                }
        }
    }
}
