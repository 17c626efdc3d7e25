package io.oblatec.internal.device

import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.internal.data.domain.ErrorType
import retrofit2.HttpException
import java.io.IOException

/** Maps a failure's exception to an [ErrorType]: HTTP errors, I/O errors, anything else. */
fun <T> Result<T, Throwable>.transformNetworkErrors(): Result<T, ErrorType> = when (this) {
    is Success -> this
    is Failure -> Failure(
        when (val e = error) {
            is ErrorType -> e
            is HttpException -> ErrorType.ServerError(e.code(), e.response()?.errorBody())
            is IOException -> ErrorType.NetworkError(e)
            else -> ErrorType.UnknownError(e)
        }
    )
}
