package app.printer

/** Raw 9100 printing failed before any page reached the printer; PrintJob then tries IPP. */
class RawPrintException(cause: Throwable) : Exception(cause.localizedMessage ?: cause.javaClass.simpleName, cause)

/** The connection broke after [pagesSent] pages had gone out; PrintJob reports them. */
open class PrintTransferException(val pagesSent: Int, cause: Throwable?) : Exception(cause)

/** RasterStreamer's name for the same failure. */
class PartialSendException(pagesSent: Int, cause: Throwable?) : PrintTransferException(pagesSent, cause)
