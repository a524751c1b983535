/*
 * Base class for typed decoders. A subclass's decode returns a Result that holds an optional
 * result and optional info. decodeImage posts any non-empty Result to the Handler created with the
 * Reader, so callbacks run on that Handler's thread, not on the decoding thread. decodeImage
 * returns true only when a result value is present; info alone still reaches onInfo but returns
 * false.
 */
package net.wellenix.android.components.camerareader;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class Reader<R, I> implements IReader {

	public interface IResultHandler<R, I> {

		void onInfo(@NonNull I info);

		void onResult(@NonNull R result);
	}

	public static class ResultHandler<R, I> implements IResultHandler<R, I> {

		@Override
		public void onInfo(@NonNull I info) {
		}

		@Override
		public void onResult(@NonNull R result) {
		}
	}

	public static class Result<R, I> {

		public Result(@Nullable R result_data, @Nullable I info_data) {
			result = result_data;
			info = info_data;
		}

		boolean isEmpty() {
			return result == null && info == null;
		}

		@Nullable
		public final R result;

		@Nullable
		public final I info;
	}


	public Reader(@NonNull IResultHandler<R, I> result_handler) {
		_resultCallback = result_handler;
	}

	@Nullable
	protected abstract Result<R, I> decode(@NonNull byte[] image_yuv, int image_width, int image_height, int image_format);

	@Override
	public boolean decodeImage(@NonNull byte[] image_yuv, int image_width, int image_height, int image_format) {
		Result<R, I> result = decode(image_yuv, image_width, image_height, image_format);
		if (result != null) {
			if (!result.isEmpty()) {
				_notifyResult(result);
			}
			return result.result != null;
		}
		return false;
	}

	private void _notifyResult(@NonNull final Result<R, I> result) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// onResult runs before onInfo when both are set.
				if (result.result != null) {
					_resultCallback.onResult(result.result);
				}
				if (result.info != null) {
					_resultCallback.onInfo(result.info);
				}
			}
		});
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the Reader, so that thread must
	 * have one.
	 */
	private final Handler _handler = new Handler();

	private final IResultHandler<R, I> _resultCallback;
}
