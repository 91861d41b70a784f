/*
 * Wraps the outcome of one reader call: the native status code together with an optional typed
 * result, where code 0 means success and any other value is a failure. The reader classes build
 * instances through the package-private factories, and callers test isSuccess or isFail before
 * using result, or turn the code into a short English text with getErrorMessage.
 */
package com.milerio;

public class APIResponse<R> {
	    /**
	     * Codes 129 to 134 cover serial and network link failures; codes 1 to 12 and 30 to 32
	     * below come from tag and command handling.
	     */
	    private static final int _init_rs232_err = 129;

    private static final int _no_scanner = 130;

    private static final int _comm_error = 131;

    private static final int _baudrate_error = 132;

    private static final int _init_net_error = 133;

    private static final int _net_error = 134;


    private static final int _no_antenna = 1;

    private static final int _no_label = 2;

    private static final int _invalid_label = 3;

    private static final int _less_power = 4;

    private static final int _write_prot_error = 5;

    private static final int _check_sum_error = 6;

    private static final int _parameter_error = 7;

    private static final int _memory_error = 8;

    private static final int _password_error = 9;

    private static final int _killpassword_error = 10;

    private static final int _nonlicet_command = 11;

    private static final int _nonlicet_user = 12;


    private static final int _invalid_command = 30;

    private static final int _other_error = 31;

    private static final int _no_cardID_input = 32;



    /**
     * Raw status from the native library; 0 is the only value counted as success.
     */
    private final int errCode;
    /**
     * Null on every failure and for Void responses.
     */
    private final R result;
    /**
     * Package-private so callers outside com.milerio only get instances back from the reader classes.
     */
    APIResponse(R result, int errCode) {
        this.result = result;
        this.errCode = errCode;
    }
    public boolean isSuccess() {
        return errCode == 0;
    }


    public boolean isFail() {
        return !isSuccess();
    }

    public R result() {
        return result;
    }

    public int getError() {
        return errCode;
    }


    /**
     * Maps the stored code through the constants above; any code without a case, including 0 from
     * a successful call, returns "unknown error".
     */
    public String getErrorMessage() {
        switch (errCode) {
            case _no_antenna:
                return "connect antenna error";
            case _no_label:
                return "no tag detected";
            case _invalid_label:
                return "invalid tag";
            case _less_power:
                return "less power";
            case _write_prot_error:
                return "write a protected memory";
            case _check_sum_error:
                return "crc error";
            case _parameter_error:
                return "parameter error";
            case _memory_error:
                return "memory not exist";
            case _password_error:
                return "password not correct";
            case _killpassword_error:
                return "g2 kill password are all zero";
            case _nonlicet_command:
                return "illegal command";
            case _nonlicet_user:
                return "password not match";

            case _invalid_command:
                return "invalid command";
            case _other_error:
                return "unknown command";

            case _init_rs232_err:
                return "com init fail";
            case _no_scanner:
                return "com not found";
            case _comm_error:
                return "com error";
            case _baudrate_error:
                return "set baud rate error";
            case _init_net_error:
                return "net init error";
            case _net_error:
                return "net error";
            default:
                return "unknown error";
        }

    }


    static APIResponse<Void> ok() {
        return new APIResponse<>(null, 0);
    }

    /**
     * Passing 0 here still yields a successful response, because isSuccess only compares the code
     * with 0, so callers that forward a native status unchanged get success when that status is 0.
     */
    static <R> APIResponse<R> nullFail(int errCode) {
        return new APIResponse<>(null, errCode);
    }

    static <R> APIResponse<R> ok(R result) {
        return new APIResponse<>(result, 0);
    }
}
