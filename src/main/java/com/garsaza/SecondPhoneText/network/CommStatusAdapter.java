/*
 * Holds one outcome (a bit mask, a title and a message) and, when run, hands it to exactly one
 * matching listener callback. A caller stores the outcome with result() and then calls run(),
 * directly or on another thread, since the class is a Runnable. Concrete subclasses supply the
 * callbacks.
 */
package com.garsaza.SecondPhoneText.network;

/**
 * Abstract because it implements none of the CommStatusListener callbacks that run() invokes.
 */
public abstract class CommStatusAdapter implements Runnable,  CommStatusListener {
    /**
     * Single-bit flags that can be OR-ed into one result code passed to result().
     */
    public static int GENERIC_ERROR =   0x00000002;
    public static int NO_CONNECTION =   0x00000004;
    public static int COMM_ERROR =      0x00000008;
    public static int NETWORK_ERROR =   0x00000010;
    public static int SERVER_ERROR =    0x00000020;
    public static int PARSE_ERROR =     0x00000040;
    public static int HAS_RESULT =      0x00000080;
    public static int RESULT_OK=        0x00000100;
	private String TAG = "CommStatusAdapter";
	private int mResultType = 0;
	private String mMessage = "";
	private String mTitle = "";

	/**
	 * Overwrites any earlier outcome. It should be called before run(), or run() sees code 0 and
	 * empty strings and only genericError fires.
	 */
	public void result(int resultcode, String title, String message) {
		mMessage = message;
		mTitle = title;
		mResultType = resultcode;
		
	}

	/**
	 * Tests the bits in a fixed priority order and dispatches only the highest one set. For
	 * example, code 0x48 (PARSE_ERROR and COMM_ERROR) calls parseError and then genericError.
	 */
	@Override
	public void run() {
		if ((mResultType & RESULT_OK) == RESULT_OK) { // Result is ok !
			resultOK(mTitle, mMessage);
		} else {// Generate error messages!
			if ((mResultType & HAS_RESULT) == HAS_RESULT) { // Server message
				hasResult(mTitle, mMessage);
			} else {
				if ((mResultType & PARSE_ERROR) == PARSE_ERROR) { // Client
																	// Side
																	// parse
																	// problems
					parseError(mTitle, mMessage);
				} else {
					if ((mResultType & SERVER_ERROR) == SERVER_ERROR) { // Server
																		// Side
																		// errors.
						serverError(mTitle, mMessage);
					} else {
						if ((mResultType & NETWORK_ERROR) == NETWORK_ERROR) {
							networkError(mTitle, mMessage);
						} else {
							if ((mResultType & COMM_ERROR) == COMM_ERROR) {
								commError(mTitle, mMessage);
							} else {
								if ((mResultType & NO_CONNECTION) == NO_CONNECTION) {
									noNetwork(mTitle, mMessage);
								}
							}
						}
					}
				}
			}
			// Runs after any non-OK branch, including HAS_RESULT, so every non-OK outcome produces
			// two callbacks.
			genericError(mTitle, mMessage);
		}

	}


	}
