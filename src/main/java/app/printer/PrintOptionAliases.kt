package app.printer

// The gateway's job code (app.calls) names the paper-source and output-bin choices so; Kotlin only.
typealias MediaSource = ScaleMode
typealias OutputBin = MediaSizeMode
