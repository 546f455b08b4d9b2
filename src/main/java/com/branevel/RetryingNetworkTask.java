/*
 * Runs as a background job that re-sends upload requests stored on disk and reports SUCCESS or
 * FAILURE. It first obtains a network manager, then loads the config. If the config is missing or
 * disabled, the work is handed to an OfflineRequestQueue, with this object as its listener.
 * Otherwise it reads a size-limited folder, merges pending items that share one URL into a single
 * payload, sends it, and then removes the sent keys or raises their retry counts. Callbacks and
 * listener methods report back through the shared fields finishedLatch and resultState, which
 * runJobCode waits on and returns.
 */
package com.branevel;

import android.os.Build;

import com.cipher.block.XxteaCipher;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.async.SuccessCallback;
import com.branevel.core.io.BaseRestrictedFolder;
import com.branevel.core.io.IRestrictedFolder;
import com.branevel.core.io.ObjRequestItem;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.network.BaseNetworkError;
import com.branevel.core.network.INetworkManager;
import com.branevel.core.network.IRequest;
import com.branevel.core.network.NetworkCallback;
import com.branevel.core.network.NetworkManager;
import com.branevel.core.security.SecureUtility;
import com.branevel.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Resume Sending Upload Requests */
final class RetryingNetworkTask extends ObfuscatedJob
    implements OfflineRequestQueue.QueueListener{
		/**
		 * Assigned in the static block after initKeys, so the decode tables exist before any other
		 * static use.
		 */
		final static ILogger logger;
    private INetworkManager networkManager;
    private ConfigSnapshot config;
    PayloadBuilder pendingUrls;
    IRestrictedFolder<ObjRequestItem> queue;
    private OfflineRequestQueue fallbackTask;
    /**
     * Starts at count 1 and is counted down once by whichever callback or listener method finishes
     * the current wait; awaitFinish blocks on it.
     */
    CountDownLatch finishedLatch = new CountDownLatch(1);
    /**
     * Set by callbacks on other threads and returned by runJobCode; FAILURE stays unless a path
     * explicitly sets SUCCESS.
     */
    int resultState = ResultCode.FAILURE;
    @Override
    protected final int runJobCode() {
        // Decoded strings here and throughout are interned and then discarded; each call only
        // reads the static table.
        decodeString(25, '\uc1cd', 0).intern();
        resultState = ResultCode.FAILURE; // first assume failure
        try {
            INetworkManager tempNetworkManager = NetworkManager.createInstance(
                decodeString(3, '\uf71d', 99).intern());
            if (tempNetworkManager != null) {
                // since we not for sure if start has been called yet,
                // wait with further processing until its finished
                if (!tempNetworkManager.isStarted()) {
                    // The start callback counts this latch down; a 10-second timeout lets the job
                    // continue even if start never reports back.
                    final CountDownLatch startupLatch = new CountDownLatch(1);
                    tempNetworkManager.start(getContext(), new SuccessCallback() {
												@Override
												public final void onFinished(Object data) {
														startupLatch.countDown();
												}
										});
                    startupLatch.await(10, TimeUnit.SECONDS);
                }
            }
            // Reached only when createInstance and the wait threw nothing; an exception, including
            // interruption of the await, leaves networkManager unassigned.
            networkManager = tempNetworkManager;
        } catch (Exception ex) {
            ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
            decodeString(10, '\0', 25).intern();
        }

        if (networkManager == null) {
            // nothing to do
        } else {
            // load config
          if (config == null) {
              try {
                  // The config is cached in the field, so it is fetched only when it is still
                  // null.
                  config = DeviceInfoFactory.getJobStore(getContext());
              } catch (Exception ex) {
                  ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                  decodeString(12, '\u4020', 35).intern();
              }
          }

          if (config == null || !config.isEnabled()) {
            decodeString(34, '\0', 147).intern();
            try {
                  // A fresh latch is created so that the listener methods count down a latch with
                  // count 1 for this run.
                  finishedLatch = new CountDownLatch(1); // reset
                  fallbackTask = new OfflineRequestQueue(decodeString(3, '\uf71d', 99).intern(), 
                      getContext(), networkManager, this);
                  fallbackTask.start();
                  // wait for result
                  awaitFinish();
                  fallbackTask.stop();
                  // Reached only when start, awaitFinish and stop threw nothing; it replaces any
                  // FAILURE that onSendFailed or onRequestError set during the wait.
                  resultState = ResultCode.SUCCESS;
              } catch (Exception ex) {
                ExceptionManager.handleCaughtException(ex, SDKSection.J.getValue());
                decodeString(19, '\0', 181).intern();
              }
          } else {
            decodeString(39, '\0', 60).intern();
            try {
                  // The folder name is the MD5 of the same decoded name passed to createInstance
                  // and OfflineRequestQueue, placed under the storage root.
                  final File queueLocation = new File(
                      DeviceInfoFactory.getStorageRoot(getContext()),
                      SecureUtility.md5(decodeString(3, '\uf71d', 99).intern()));
                  // Caps the folder at 10*1024*1024 = 10,485,760 bytes.
                  queue = new BaseRestrictedFolder<>(queueLocation, 10*1024*1024); // 10MiB
                  pendingUrls = loadPendingUrls();
                  // loadPendingUrls returns null when nothing was collected, so both checks mean
                  // there is no work; this counts as SUCCESS without any network call.
                  if (pendingUrls == null || pendingUrls.isEmpty()) {
                      // we can end our job when there is no more data to upload
                      resultState = ResultCode.SUCCESS;
                  } else {
                      // send all pending data in one request
                      networkManager.start(getContext());
                      // All items in the builder share this single URL, since loadPendingUrls only
                      // adds items that pass isSameUrl.
                      String url = pendingUrls.getUrl();
                      String body = pendingUrls.build();
                      decodeString(56, '\0', 374).intern();
                      IRequest uploadRequest = UploadRequests.buildUpload(url, body,
                          new NetworkCallback() {

                              @Override
                              public final void onHeaders(Map headers) {
                                  // nothing to do
                              }

                              @Override
                              public final void onFinished(Object results) {
                                  resultState = ResultCode.SUCCESS;
                                  decodeIntPairs(new int[]{}, 41).intern();
                                  // remove the handled keys from the queue
                                  for (String key : pendingUrls.getSeenKeys()) {
                                      queue.silentRemove(key);
                                  }
                                  finishedLatch.countDown();
                              }

                              @Override
                              public final void onError(Object error) {
                                  // something went wrong, so lets increase the counter for
                                  // all seen keys
                                  BaseNetworkError err = (BaseNetworkError) error;
                                  resultState = ResultCode.FAILURE;

                                  decodeIntPairs(new int[]{}, 41).intern();
                                  err.toString();
                                  if (pendingUrls != null) {
                                      for (String key : pendingUrls.getSeenKeys()) {
                                          try {
                                              // Each key has its own try, so a missing or
                                              // unreadable item is reported and the remaining keys
                                              // still get their retry increments.
                                              ObjRequestItem request = queue.peek(key);
                                              request.increaseNumberOfRetries();
                                              queue.replace(request, key);
                                          } catch (SerializeException | FileNotFoundException
                                                  | NullPointerException ex) {
                                              ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                                              decodeIntPairs(new int[]{}, 29).intern();
                                          }
                                      }
                                  }
                                  finishedLatch.countDown();
                              }
                          });
                      // Once queued, the request's callbacks decide resultState. If awaitFinish
                      // times out first, the value set at the start of runJobCode (FAILURE) is
                      // what gets returned.
                      networkManager.addToRequestQueue(uploadRequest,
                          decodeString(21, '\u9bab', 102).intern());
                      awaitFinish();
                  }
              } catch (Exception ex) {
                ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                decodeString(24, '\0', 123).intern();
              }
          }
        }
        decodeString(12, '\u4020', 35).intern();
        if (resultState == ResultCode.SUCCESS) {
            decodeString(7, (char) 3223, 47).intern();
        } else {
            decodeString(6, (char) 30579, 54).intern();
        }
        return resultState;
    }

    /**
     * Wait some time to ensure that the results are sent, before
     * this task will shutdown.
     */
    private void awaitFinish() throws InterruptedException {
        // VERSION_CODES.N is API level 24: older devices wait at most 2 minutes, newer ones 5.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            decodeString(26, '\0', 226).intern();
            finishedLatch.await(2L, TimeUnit.MINUTES);
        } else {
            decodeString(26, '\u2aad', 200).intern();
            finishedLatch.await(5L, TimeUnit.MINUTES);
        }
        // await returns false on timeout instead of throwing, so a count still above zero is the
        // only sign that no callback arrived.
        if (finishedLatch.getCount() > 0) {
            decodeString(35, '\0', 252).intern();
        }
    }

    /**
     * Walks every stored key and builds one payload. Along the way it deletes entries that are
     * null, invalid, have a null URL, or contain the decoded marker.
     */
    private PayloadBuilder loadPendingUrls() {

        // lets fetch all waiting urls to one upload string
        PayloadBuilder pendingUrls = new PayloadBuilder();

        for (String key : queue.keysSet()) {
            try {
                ObjRequestItem request = queue.peek(key);
                if (request == null) {
                    // remove this dangling key
                    queue.silentRemove(key);
                    continue;
                }

                String url = request.getUrl();
                boolean invalidUrl = url == null
                    || request.getUrl().contains(decodeString(4, '\u1d94', 287).intern());
                if (!request.isValid() || invalidUrl) {
                    // drop invalid items
                    queue.silentRemove(key);
                    continue;
                }
                // Items where isSameUrl is false are skipped and left in the queue. If addItem
                // returns true, the loop moves on to the next key.
                if (!pendingUrls.isSameUrl(request) || pendingUrls.addItem(request, key)) {
                    continue;
                }
                // the item could not be added: count a retry for it
                request.increaseNumberOfRetries();
                try {
                    queue.replace(request, key);
                } catch (FileNotFoundException ex) {
                    CaughtExceptionManager.handleException(ex);
                }
                break; // stop here
            } catch (SerializeException ex) {
                // When the exception chain matches, the stored entry is deleted and reported with
                // its key. Otherwise it is only reported and stays in the queue. Either way the
                // loop goes on to the next key.
                if (MetaGuard.matchesExceptionChain(ex)) {
		                if (key != null){
			                queue.silentRemove(key);
				              ExceptionManager.handleCaughtException(ex,
                            SDKSection.DC.getValue(), key);
		                }
                } else {
                    ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                }
                decodeString(44, '\0', 291).intern();
            } catch (Throwable t) {
                // Any other failure for one key is reported without aborting the scan of the rest.
                ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
                decodeString(39, '\u1c58', 335).intern();
            }
        }

        if (!pendingUrls.isEmpty()) {
            return pendingUrls;
        }

        return null;
    }

    @Override
    public final boolean isAvailable() {
        // Available until the job is canceled or finished.
        return !isCanceled() && !isFinished();
    }

    @Override
    public final void setBusy(boolean isBusy) {
        decodeString(47, '\u6258', 430).intern();
        Boolean.valueOf(isBusy);
        // Releases the waiting runJobCode whatever isBusy is, leaving resultState unchanged.
        this.finishedLatch.countDown();
    }

    @Override
    public final void onSendFailed() {
        // FAILURE is set before the countdown, so the waiting thread sees it once it wakes, unless
        // the fallback branch later overwrites it with SUCCESS.
        this.resultState = ResultCode.FAILURE;
        decodeString(21, '\u1cb6', 477).intern();
        finishedLatch.countDown();
    }

    @Override
    public final void onRequestError() {
        decodeString(30, '\0', 498).intern();
        this.resultState = ResultCode.FAILURE;
        finishedLatch.countDown();
    }

  static {
        // Must run first: decodeString reads xorKey and xorTable, which only initKeys fills.
        initKeys();
        logger = new Logger();
    }

  /**
   * These two have no initializers, so the values initKeys assigned in the earlier static block
   * are kept. intKey's initializer runs after that block.
   */
  private static long xorKey;
  private static char[] xorTable;
  private static int[] intKey = {};

  /**
   * Each output char is xorTable[offset + i] XORed with the low 16 bits of (i * xorKey) ^ xorSeed.
   * For i = 0 the product is 0, so the mask is just xorSeed.
   */
  private static final String decodeString(final int encodedLen,
      final char xorSeed, final int offset){
      final char[] decoded = new char[encodedLen];
      for ( int i = 0; i < encodedLen; ++i ) {
          final long mul = (((long) i)*xorKey);
          final char mask = (char) (mul ^ xorSeed);
          decoded[i] = (char) (xorTable[i+offset] ^ mask);
      }
      return new String( decoded );
  }

  /**
   * Every int holds two 16-bit chars, high half first; e.g. 0x00410042 splits into 0x0041 and
   * 0x0042. Each pair of ints forms a four-char block, which is decrypted with a copy of intKey,
   * and the first countChars chars are returned.
   */
  private static final String decodeIntPairs(final int[] encoded, 
     final int countChars) {
      final int pairs = encoded.length;
      char[] decoded = new char[4];
      char[] res = new char[pairs << 1];
      int[] key = intKey.clone();
      for (int i = 0; i < pairs; i = i + 2) {
          decoded[0] = (char) (encoded[i] >> 16);
          decoded[1] = (char) (encoded[i]);
          decoded[2] = (char) (encoded[i + 1] >> 16);
          decoded[3] = (char) (encoded[i + 1]);

          // decodes the block in place
          XxteaCipher.crypt(decoded, key, false);
          // With i stepping by 2, the block from ints i and i+1 lands at res[2i] through
          // res[2i+3]; e.g. i = 2 fills res[4..7].
          res[i << 1] =  decoded[0];
          res[(i << 1) + 1] = decoded[1];
          res[(i << 1) + 2] = decoded[2];
          res[(i << 1) + 3] = decoded[3];
      }
      return new String(res, 0, countChars);
  }

  static
      void initKeys(){
      try {
          xorKey = 6490523103972201026L; {
          // The table must be filled with exactly 528 chars, enough for every offset-plus-length
          // used by decodeString here.
          final char[] table = new char[528];
          ByteBuffer.wrap("".getBytes("ISO-8859-1"))
             .asCharBuffer().get(table, 0, 528);
          xorTable = table;
          }
      } catch (Throwable t) {
          // Any failure is rethrown unchanged, without being wrapped, so the static initialization
          // fails with that original throwable.
          throw sneakyThrow(t);
      }
  }

  /**
   * The unchecked cast lets a checked throwable leave a method that declares none, because T is
   * erased; the caller's throw keyword only satisfies the compiler's flow check.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T) t;
  }
}
