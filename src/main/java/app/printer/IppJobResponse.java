/*
 * Immutable result of one IPP job submission, holding a success flag, a numeric status code and a
 * non-null message, with value equality over all three fields.
 */
package app.printer;

import app.util.HashUtil;

import kotlin.jvm.internal.Intrinsics;

public final class IppJobResponse {
    public final String message;
    public final boolean success;
    public final int statusCode;

    /**
     * The message must be non-null; the Kotlin null check throws before any field is set.
     */
    public IppJobResponse(boolean success, int statusCode, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.success = success;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IppJobResponse)) {
            return false;
        }
        IppJobResponse ippJobResponse = (IppJobResponse) other;
        return this.success == ippJobResponse.success && this.statusCode == ippJobResponse.statusCode && Intrinsics.areEqual(this.message, ippJobResponse.message);
    }

    @Override
    public final int hashCode() {
        // Seeds the hash with success, then folds in the status code and then the message, the
        // same three fields equals compares, so equal responses hash alike.
        int result = Boolean.hashCode(this.success) * 31;
        result = HashUtil.addIntHash(this.statusCode, result, 31);
        return this.message.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("IppJobResponse(success=");
        sb.append(this.success);
        sb.append(", statusCode=");
        sb.append(this.statusCode);
        sb.append(", message=");
        return HashUtil.appendAndBuild(sb, this.message, ")");
    }
}
