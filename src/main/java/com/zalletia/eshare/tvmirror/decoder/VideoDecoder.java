/*
 * Decodes an H.264 stream onto a Surface with a hardware MediaCodec running on a worker thread.
 * Callers set the surface, start the decoder, pass SPS/PPS through setSpsPps and push frames with
 * queueFrame. The decoder thread builds the codec whenever the parameters change, then feeds
 * queued frames and renders the output, discarding the first few outputs. A shared lock guards the
 * parameter buffers and the change flag between the caller's thread and the decoder thread. A
 * main-looper handler broadcasts failure if no codec is built within six seconds of starting, and
 * success once one starts.
 */
package com.zalletia.eshare.tvmirror.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.zalletia.eshare.core.stream.FrameData;
import com.zalletia.eshare.core.stream.FrameQueue;
import com.zalletia.eshare.core.stream.WorkerThread;
import com.zalletia.eshare.core.event.ActionBroadcaster;
import com.zalletia.eshare.core.util.H264Parser;
import com.zalletia.eshare.core.util.HardwareSupport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class VideoDecoder {

	private MediaFormat mediaFormat;

	private Surface surface;

	/**
	 * Holds the SPS behind a 4-byte 00 00 00 01 start code and is used as csd-0. It stays null
	 * until setSpsPps runs.
	 */
	private ByteBuffer spsBuffer;

	private ByteBuffer ppsBuffer;

	/**
	 * Guards spsBuffer, ppsBuffer and configChanged between setSpsPps and the decoder thread.
	 */
	private ReentrantLock lock = new ReentrantLock();

	private FrameQueue frameQueue = new FrameQueue(20);

	/**
	 * Set when new SPS/PPS differ from the stored ones. The decoder thread then rebuilds the codec
	 * and clears this flag.
	 */
	private boolean configChanged;

	private DecoderThread decoderThread;

	/**
	 * 开始的若干帧不显示,要不可能界面上有跳动的少量马赛克
	 */
	private int skipFrames = 10;

	public VideoDecoder(final Context context) {
		frameQueue.clear();
	}

	/**
	 * Returns true when nothing is stored yet, or when either stored array, minus its 4-byte start
	 * code, differs from the new one. Sending the same SPS and PPS twice yields false.
	 */
	private boolean spsPpsChanged(byte[] sps, byte[] pps) {
		boolean spsPpsChanged = true;
		if (spsBuffer != null && ppsBuffer != null) {
			byte[] oldSPS = new byte[spsBuffer.capacity() - 4];
			((Buffer) spsBuffer).position(4);
			spsBuffer.get(oldSPS, 0, spsBuffer.capacity() - 4);
			byte[] oldPPS = new byte[ppsBuffer.capacity() - 4];
			((Buffer) ppsBuffer).position(4);
			ppsBuffer.get(oldPPS, 0, ppsBuffer.capacity() - 4);
			((Buffer) spsBuffer).position(0);
			((Buffer) ppsBuffer).position(0);
			if (Arrays.equals(oldSPS, sps) && Arrays.equals(oldPPS, pps)) {
				spsPpsChanged = false;
			}
		}
		return spsPpsChanged;
	}

	public void startDecoder() {
		if (decoderThread == null) {
			// Message 1 broadcasts failure after six seconds unless a successful codec build
			// removes it first.
			handler.sendEmptyMessageDelayed(1, 6000);
			decoderThread = new DecoderThread();
			decoderThread.startThread();
		}
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	/**
	 * Frames are accepted only after startDecoder; before that they are dropped with an error log.
	 */
	public void queueFrame(FrameData data) {
		if (null != decoderThread) {
			try {
				frameQueue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("eshare", "Decoder is not start!!!");
		}
	}

	public void setSpsPps(byte[] sps, byte[] pps) {
		Log.d("eshare", "setup sps pps.");
		lock.lock();
		try {
			boolean spsPpsChanged = spsPpsChanged(sps, pps);
			spsBuffer = ByteBuffer.allocate(4 + sps.length);
			spsBuffer.putInt(1);
			spsBuffer.put(sps);
			((Buffer) spsBuffer).rewind();

			ppsBuffer = ByteBuffer.allocate(4 + pps.length);
			ppsBuffer.putInt(1);
			ppsBuffer.put(pps);
			((Buffer) ppsBuffer).rewind();

			skipFrames = 5;
			if (spsPpsChanged) {
				// This only ever sets the flag, so a later identical SPS/PPS cannot cancel a
				// rebuild that is already pending.
				configChanged = spsPpsChanged;
			}
		} finally {
			lock.unlock();
		}
	}

	public void stopDecoder() {
		if (decoderThread != null) {
			handler.removeCallbacksAndMessages(null);
			decoderThread.stopThread();
			decoderThread = null;
		}
		frameQueue.clear();
		// Cleared again so that a pending timeout cannot broadcast after stop, even if the decoder
		// was never started.
		handler.removeCallbacksAndMessages(null);
	}

	public class DecoderThread extends WorkerThread {
		@Override
		protected void threadLoop() {
			Log.d("eshare", "DecoderThread start.");
			// Waits in 50 ms steps until a surface is set. An exception from decoding retries the
			// loop, while a normal return ends it.
			while (isRunning()) {
				try {
					if (surface == null) {
						Thread.sleep(50);
						continue;
					} else {
						Log.d("eshare", "###############use hw decoder");
						decodeWithHardware(surface);
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				break;
			}
			Log.d("eshare", "DecoderThread exit.");
		}

		@SuppressLint("NewApi")
		protected void decodeWithHardware(Surface outputSurface) {
			MediaCodec codec = null;
			try {
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

				while (isRunning()) {
					try {
						lock.lock();
						// The flag is set only by setSpsPps, so until then codec stays null and
						// the loop sleeps.
						if (configChanged) {
							if (outputSurface == null) {
								Log.w("eshare", "please set surface is null!!!");
							} else {
								if (codec != null) {
									codec.stop();
									codec.release();
									codec = null;
								}
								int[] width = new int[1];
								int[] height = new int[1];
								H264Parser.parseResolution(spsBuffer.array(),
										width, height);
								Log.d("eshare", "video width " + width[0] + " " + height[0]);

								mediaFormat = MediaFormat
										.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
												width[0], height[0]);
								mediaFormat.setByteBuffer("csd-0", spsBuffer);
								mediaFormat.setByteBuffer("csd-1", ppsBuffer);
								mediaFormat.setInteger("lowlatency", 1);

								MediaCodec newCodec = MediaCodec
										.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
								Log.d("eshare", " create hw over ");
								newCodec.configure(mediaFormat, outputSurface, null,
										(HardwareSupport.isSupported() ? 2
												: 0));
								newCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
								newCodec.start();
								// 启动成功后才交给解码循环使用,失败时下次循环重新创建
								codec = newCodec;
								configChanged = false;
								skipFrames = 5;
								// Cancels the six-second failure timeout and broadcasts success.
								handler.removeMessages(1);
								handler.sendEmptyMessage(2);
								Log.d("eshare", " create hw success ");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("eshare", " MediaCodec create failed....");
					} finally {
						lock.unlock();
					}

					if (codec != null) {
						lock.lock();
						// The parameters may have changed after the block above released the lock.
						// Skipping this round lets the codec be rebuilt first.
						if (configChanged) {
							lock.unlock();
							continue;
						}
						long millis = 10;
						FrameData data = null;
						try {
							// Polling under the lock stops setSpsPps from swapping parameters
							// while a frame is taken. A null result after 10 ms means there is no
							// input this round.
							data = frameQueue.poll(millis);
						} catch (Exception e) {
							// 取帧失败时本轮没有输入数据
						}
						lock.unlock();
						int outIndex;
						// Loops while the frame is still unqueued, or while the output call
						// returned a buffers or format change, both of which are below
						// INFO_TRY_AGAIN_LATER.
						do {
							if (!isRunning()) {
								break;
							}
							if (null != data) {
								int inIndex = codec.dequeueInputBuffer(millis);
								if (inIndex >= 0) {
									ByteBuffer buffer = codec.getInputBuffers()[inIndex];
									((Buffer) buffer).clear();
									buffer.put(data.getData(), 0, data.getSize());
									// The timestamp times 1000 is passed as the presentation time,
									// which MediaCodec takes in microseconds.
									codec.queueInputBuffer(inIndex, 0,
											data.getSize(), data.getTimestamp() * 1000L, 0);
									// Clearing data marks the frame as consumed; otherwise the
									// next pass retries for an input slot.
									data = null;
								}
							}
							outIndex = codec.dequeueOutputBuffer(info, millis);
							switch (outIndex) {
								case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
									break;
								case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
									int w = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
									int h = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

									Log.i("eshare", "HW INFO_OUTPUT_FORMAT_CHANGED ");
									break;
								case MediaCodec.INFO_TRY_AGAIN_LATER:
									break;
								default: {
									// Uses a post-decrement: with skipFrames at 5, the outputs
									// seen at 5, 4, 3, 2 and 1 are released unrendered, and the
									// sixth is drawn.
									if (skipFrames-- > 0) {
										codec.releaseOutputBuffer(outIndex,
												false);
									} else {
										codec.releaseOutputBuffer(outIndex,
												true);
									}
									break;
								}
							}
						} while (null != data || outIndex < MediaCodec.INFO_TRY_AGAIN_LATER);
					} else {
						Thread.sleep(50);
					}
				}
			} catch (Exception e) {
				// Passed on, so threadLoop restarts decoding; a codec that was running is rebuilt
				// there from the stored SPS and PPS.
				if (codec != null) {
					configChanged = true;
				}
				throw new RuntimeException(e);
			} finally {
				// Releases the codec on every exit from decoding, whether normal or by exception.
				if (codec != null) {
					codec.stop();
					codec.release();
				}
			}
		}
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					ActionBroadcaster.getInstance().sendAction(
							"com.eshare.tvmirror.ACTION_FAILED");
					break;
				}
				case 2: {
					ActionBroadcaster.getInstance().sendAction(
							"com.eshare.tvmirror.ACTION_SUCCESS");
				}
			}
		}
	};
}
