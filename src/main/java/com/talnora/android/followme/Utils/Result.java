/*
 * Carries an operation's outcome: a success flag, false by default, and an optional content
 * string, null unless given.
 */
package com.talnora.android.followme.Utils;

public class Result {

    public boolean success = false;
    public String content = null;

    public Result() {

    }

    public Result(boolean success) {
        this.success = success;
        this.content = null;
    }

    public Result(boolean success, String content) {
        this.success = success;
        this.content = content;
    }

}
