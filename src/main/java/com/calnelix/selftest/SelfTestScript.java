/*
 * An immutable record of one script entry. Because the constructor is private, it can be made only
 * through the nested Builder. Strings that were never set stay null, and the result flag stays
 * false.
 */
package com.calnelix.selftest;

/**
 * One row of the Parse "script" class: for an error id, the form to open, the form that follows
 * and the self-test result that leads there.
 */
public class SelfTestScript {

    private String mErrorId;
    private String mFormId;
    private String mScriptId;
    private boolean mSelfTestResults;
    private String mToId;

    /**
     * Copies the builder's current values. One builder can therefore build several objects, and
     * later setter calls do not change objects already built.
     */
    private SelfTestScript(Builder builder) {
        mErrorId = builder.mErrorId;
        mFormId = builder.mFormId;
        mScriptId = builder.mScriptId;
        mSelfTestResults = builder.mSelfTestResults;
        mToId = builder.mToId;
    }

    public static class Builder {
        private String mErrorId;
        private String mFormId;
        private String mScriptId;
        private boolean mSelfTestResults;
        private String mToId;

        /**
         * The setters return nothing, so calls cannot be chained: set each field, then call build.
         */
        public void setErrorId(String errorId) {
            mErrorId = errorId;
        }

        public void setFormId(String formId) {
            mFormId = formId;
        }

        public void setScriptId(String scriptId) {
            mScriptId = scriptId;
        }

        public void setSelfTestResults(boolean selfTestResults) {
            mSelfTestResults = selfTestResults;
        }

        public void setToId(String toId) {
            mToId = toId;
        }

        public SelfTestScript build() {
            return new SelfTestScript(this);
        }
    }
}
