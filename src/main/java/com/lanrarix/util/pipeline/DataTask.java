package com.lanrarix.util.pipeline;

import java.io.InputStream;

/**
 * A unit of work for a stream data worker: the stream it reads.
 */
public interface DataTask {

    /**
     * The worker reads the task's data from this stream.
     */
    InputStream getInputStream();
}
