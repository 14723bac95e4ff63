package app.preview

import com.zallevex.brotherprint.ui.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The connect-by-IP job: typed text that is neither a card code nor an HE1- code is a printer
 * address, which [loadPrinterJob] resolves and connects (it also gives the disabled button back).
 * The form the screen launches, `new LicenseActivationJob(activity, input, null)`; the continuation
 * slot of that form is not used.
 */
class LicenseActivationJob(
    private val activity: MainActivity,
    private val input: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadPrinterJob(input)
}
