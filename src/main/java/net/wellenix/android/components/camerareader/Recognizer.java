/*
 * Hands camera frames to a single worker thread, which passes each frame to the registered readers
 * in order until one returns true. decode passes one buffer at a time under _sync and refuses new
 * frames while the previous one is in flight. When the worker finishes a frame, it posts a
 * completion to the Handler of the constructing thread, which returns the buffer through
 * CompleteCallback for reuse. Readers must be added before start, and they get onStart and onStop
 * on the worker thread. stop only signals the worker to exit.
 */
package net.wellenix.android.components.camerareader;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Recognizer {

    Recognizer(Recognizer.CompleteCallback callback) {
        _complete_callback = callback;
    }

    public Recognizer addReader(@NonNull IReader reader) {
        if (_thread == null) {
            _readers.add(reader);
        } else {
            throw new IllegalStateException("Readers can't be added after the start() method call.");
        }
        return this;
    }

    /**
     * Repeated calls are ignored once a thread exists. _thread is never reset, so a stopped
     * Recognizer does not start again.
     */
    public void start() {
        if (_thread != null) {
            return;
        }
        _is_exit = false;
        _thread = new Thread(_thread_exec, "recognizer");
        _thread.start();
    }

    void stop() {
        if (_thread == null) {
            return;
        }

        synchronized (_sync) {
            _is_exit = true;
            _sync.notify();
        }

        // The worker calls onStop() on the readers when it exits, after its last decode.
    }

    boolean decode(@NonNull byte[] image_yuv, int image_width, int image_height, int image_format) {
        if (_thread == null) {
            return false;
        }

        // _is_wait is set once a frame is accepted and is cleared only by the posted completion,
        // so frames arriving in between are rejected without taking the lock.
        if (_is_wait) {
            return false;
        }

        synchronized (_sync) {
            if (_is_exit) {
                return false;
            }
            // While _is_ready is false, the worker still owns the previous buffer.
            if (!_is_ready) {
                return false;
            }

            _buffer = image_yuv;
            _width = image_width;
            _height = image_height;
            _format = image_format;
            _is_ready = false;
            _sync.notify();
        }

        // Returning true means the worker now holds image_yuv; the array comes back through
        // onComplete.
        _is_wait = true;
        return true;
    }

    @SuppressWarnings("WeakerAccess")
    interface CompleteCallback {

        void onComplete(@NonNull byte[] image_yuv);
    }

    private final Handler _dispatcher = new Handler();

    private Thread _thread;
    private final Runnable _thread_exec = new Runnable() {

        @Override
        public void run() {
            for (IReader reader : _readers) {
                reader.onStart();
            }

            while (true) {
                byte[] image_buffer;
                int image_width, image_height, image_format;

                synchronized (_sync) {
                    // Waits until decode hands over a frame by clearing _is_ready, or until stop
                    // sets _is_exit; an interrupt also ends the wait.
                    while (_is_ready && !_is_exit) {
                        try {
                            _sync.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    if (_is_exit) {
                        break;
                    }

                    image_buffer = _buffer;
                    image_width = _width;
                    image_height = _height;
                    image_format = _format;
                    _buffer = null;
                }

                try {
                    for (IReader reader : _readers) {
                        // The first reader that returns true ends the chain for this frame. Reader
                        // exceptions are logged, so the loop keeps running.
                        if (reader.decodeImage(image_buffer, image_width, image_height, image_format)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The buffer is put back and marked ready before the completion is posted, so the
                // completion runnable finds it there.
                synchronized (_sync) {
                    _buffer = image_buffer;
                    _is_ready = true;
                }

                _dispatcher.post(_notify_complete);
            }

            for (IReader reader : _readers) {
                reader.onStop();
            }
        }
    };

    private final Object _sync = new Object();
    private boolean _is_exit = false;
    private boolean _is_ready = true;
    private byte[] _buffer = null;
    private int _width = 0;
    private int _height = 0;
    private int _format = 0;

    private final List<IReader> _readers = new ArrayList<>();

    private boolean _is_wait = false;

    private final CompleteCallback _complete_callback;
    private final Runnable _notify_complete = new Runnable() {
        @Override
        public void run() {

            // Clearing _is_wait lets decode accept frames again, even when no buffer is handed
            // back.
            _is_wait = false;
            byte[] image_yuv;
            synchronized (_sync) {
                // If stop was requested or the worker is busy, no buffer is returned to the
                // callback.
                if (_is_exit || !_is_ready) {
                    return;
                }

                image_yuv = _buffer;
                // Nulling the field hands the array over to the callback alone.
                _buffer = null;
            }

            if (_complete_callback != null) {
                _complete_callback.onComplete(image_yuv);
            }
        }
    };
}
