package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.TaskException;

import java.io.IOException;

/**
 * A worker that processes one task at a time through a copy buffer of its own.
 */
public abstract class BasicStreamDataWorker {

    private static final Logger logger = LogManager.getLogger(BasicStreamDataWorker.class);

    /** The copy buffer, "lanrarix.stream.buffer.size" bytes. */
    protected byte[] buffer;

    protected BasicStreamDataWorker() throws IOException {
        // Sized once per worker. A negative setting makes construction throw
        // NegativeArraySizeException.
        buffer = new byte[DMProperties.getInt("lanrarix.stream.buffer.size", 4096)];
    }

    /**
     * Process the task and log the time it took under the module timing id.
     */
    public void process(DataTask task) throws IOException, TaskException {
        // Wall-clock time. When processTask throws, nothing is logged.
        long start = System.currentTimeMillis();
        processTask(task);
        logger.debug(getModuleTimingId() + " took " + (System.currentTimeMillis() - start) + "ms");
    }

    protected abstract void processTask(DataTask task) throws IOException, TaskException;

    /**
     * @return the name the module's time is logged under
     */
    protected abstract String getModuleTimingId();
}
