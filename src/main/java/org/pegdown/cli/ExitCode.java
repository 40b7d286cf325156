/*
 * Pairs each process exit status number with a short description, using the sysexits numbering in
 * which 0 means success and 64 and up mark failures; main exits with getCode.
 */
package org.pegdown.cli;

public enum ExitCode {
    OK(0, "OK"),
    Usage(64, "command line usage error"),
    Data(65, "data format error"),
    NoInput(66, "cannot open input"),
    Internal(70, "internal software error"),
    System(71, "system error"),
    OutputFile(73, "can't create output file"),
    IOError(74, "input/output error"),
    Config(78, "configuration error");

    /**
     * The number main hands to System.exit.
     */
    private int code;
    private String message;

    private ExitCode(int code, String message) {
      this.code = code;
      this.message = message;
    }

    public int getCode() {
        return code;
    }

    private String getMessage() {
        return message;
    }
}
