package app.calls

import java.io.RandomAccessFile

/** A job file opened for reading and the number of its bytes that are sent. */
class BoundedFile(val logFile: RandomAccessFile, val capacity: Int)

/** RemotePrintJob's name for the same thing. */
typealias PageBuffers = BoundedFile
