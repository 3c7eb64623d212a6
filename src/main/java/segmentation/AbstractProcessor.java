package segmentation;

import javax.swing.SwingWorker;

import shared.IJLogger;

abstract class AbstractProcessor extends SwingWorker<Void, Void> {
    
    protected final IJLogger logger;
    protected final BatchInfo batchInfo;
    private double increment;
    private double progress;
    
    AbstractProcessor(IJLogger logger, BatchInfo batchInfo) {
        this.logger = logger;
        this.batchInfo = batchInfo;
        progress = 0.0;
        // Registered here so every subclass reports its progress to the batch dialog without
        // further setup.
        addPropertyChangeListener(batchInfo.listener);
    }
    
    @Override
    protected abstract Void doInBackground() throws Exception;
    
    /**
     * Once the stage has stopped writing, a cancelled run is handed on to a cancelled last stage,
     * whose done() cleans up and reports the cancellation.
     */
    protected void handOnCancellation() {
        if (isCancelled()) {
            new PostProcessor(logger, batchInfo).cancel(true);
        }
    }
    
    protected void setIncrement(double increment) {
        this.increment = increment;
    }
    
    /**
     * Increments the {@link SwingWorker} progress
     * <p>
     * The progress percentage is only updated when it reaches the next
     * integer
     */
    protected void incrementProgress() {
        // Progress accumulates as a double so fractional increments are not lost. For example,
        // with an increment of 100/3, three calls give 99.99, which is reported as 99. setProgress
        // accepts only values from 0 to 100.
        progress += increment;
        setProgress((int) Math.floor(progress));
    }
}
