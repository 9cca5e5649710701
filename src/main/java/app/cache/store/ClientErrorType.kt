/*
 * Names the categories of client error that are reported to the server. The ordinals run from 0
 * for HYPRErrorTypeUnspecified to 15 for HYPRErrorTypeShouldNeverHappen, so reordering or
 * inserting a constant changes the meaning of existing numbers.
 */
package app.cache.store

/**
 * The kinds of client error that are posted to the error reporting endpoint. The ordinal is what
 * gets sent (ClientErrorController), so new constants go at the end.
 */
enum class ClientErrorType {
    HYPRErrorTypeUnspecified,
    HYPRErrorTypeSDKInternalError,
    HYPRErrorTypeJsonValidation,
    HYPRErrorTypeJSONParsingFailure,
    HYPRErrorCollectionTypeJavaScriptEvaluation,
    HYPRErrorInvalidEndpoint,
    HYPRErrorInvalidURL,
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypeCacheJournal,
    HYPRErrorTypeVastCachingAssetError,
    HYPRErrorTypeVastPlayerError,
    HYPRErrorTypeWebTrafficEmptyResponse,
    HYPRErrorAdDisplay,
    HYPRErrorExitingAd,
    HYPRErrorTypePostOfferQuestionsNotSupported,
    HYPRErrorTypeShouldNeverHappen
}
