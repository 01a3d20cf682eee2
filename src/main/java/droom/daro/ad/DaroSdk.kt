package droom.daro.ad

import android.content.Context
import android.preference.PreferenceManager
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.repository.DaroRemoteRepositoryImpl
import droom.daro.internal.bid.privacy.DaroPrivacyState

object DaroSdk {
    const val VERSION = "0.5.3"
    const val SDK_NAME = "DARO Bid SDK"
    const val USER_AGENT = "DaroSDK/$VERSION"

    /**
     * Null until init runs; getDefaultRepository fails while it is unset.
     */
    private var repository: DaroRemoteRepositoryImpl? = null
    /**
     * Guards read-copy-write updates of privacyState so concurrent setters do not lose each
     * other's changes.
     */
    private val lock = Any()

    @Volatile internal var privacyState: DaroPrivacyState = DaroPrivacyState(null, null, null, null)

    @Volatile
    var locationAutoCollectionEnabled: Boolean = true

    internal fun mergeStoredPrivacy(collected: DaroPrivacySignals): DaroPrivacySignals {
        // 저장된 값을 수집된 시그널보다 우선하여 최종 시그널에 반영한다.
        val stored = privacyState
        return DaroPrivacySignals(
            gdprApplies = stored.gdprApplies ?: collected.gdprApplies,
            tcfConsent = stored.tcfConsent.normalizedPrivacyValue() ?: collected.tcfConsent,
            usPrivacy = stored.usPrivacy.normalizedPrivacyValue() ?: collected.usPrivacy,
            coppa = stored.coppa
        )
    }

    /**
     * SDK 초기화.
     * testMode 기본값은 false.
     */
    @JvmOverloads
    fun init(apiKey: String, testMode: Boolean = false) {
        DaroLogger.setDebugMode(testMode)
        // Calling init again replaces the repository with one built from the new key and mode.
        repository = DaroRemoteRepositoryImpl(apiKey, testMode)
        DaroLogger.debug("DaroSdk", "Initialized. testMode=$testMode")
    }

    /**
     * GDPR 동의 상태 설정 (나중에 호출해도 즉시 적용)
     * @param status AGREE(동의) 또는 DISAGREE(거부)
     * @param consentString IABTCF_TCString 값 (기본값: 빈 문자열)
     * 상태와 관계없이 gdprApplies=true 로 저장되고, 동의 여부는 consentString 으로 전달된다.
     */
    @JvmOverloads
    fun setGdpr(status: DaroConsentStatus, consentString: String = "") {
        // Both branches store gdprApplies=true; consent is conveyed only by consentString.
        when (status) {
            DaroConsentStatus.AGREE    -> updateGdprSignal(true, consentString)
            DaroConsentStatus.DISAGREE -> updateGdprSignal(true, consentString)
        }
    }

    /**
     * CCPA 동의 문자열 설정 (나중에 호출해도 즉시 적용)
     * @param consentString IABUSPrivacy_String 값 (예: "1YNN"). null이면 해당 시그널 미설정(null) 처리
     */
    fun setCcpa(consentString: String?) {
        updateUsPrivacySignal(consentString)
    }

    /**
     * COPPA 아동 여부 설정 (나중에 호출해도 즉시 적용)
     * @param status CHILD(아동, coppa=true) 또는 NOT_CHILD(아동 아님, coppa=false)
     * NOT_CHILD는 false 를 주입한다.
     */
    fun setCoppa(status: DaroCoppaStatus) {
        updateCoppaSignal(status == DaroCoppaStatus.CHILD)
    }

    /**
     * GDPR 적용 여부와 TCF 동의 문자열을 저장한다.
     * 적용 여부가 true 일 때만 동의 문자열을 보관한다.
     */
    fun updateGdprSignal(gdprApplies: Boolean?, consentString: String = "") {
        synchronized(lock) {
            privacyState = privacyState.copy(
                gdprApplies = gdprApplies,
                tcfConsent = if (gdprApplies == true) consentString.normalizedPrivacyValue() else null
            )
        }
    }

    /**
     * CCPA / US Privacy 신호 저장.
     */
    fun updateUsPrivacySignal(usPrivacy: String?) {
        synchronized(lock) {
            privacyState = privacyState.copy(usPrivacy = usPrivacy.normalizedPrivacyValue())
        }
    }

    /**
     * COPPA 신호 저장.
     */
    fun updateCoppaSignal(coppa: Boolean?) {
        synchronized(lock) {
            // NOT_CHILD 는 명시적으로 coppa=false 로 저장한다.
            privacyState = privacyState.copy(coppa = coppa)
        }
    }


    /**
     * 저장된 프라이버시 정보가 반영된 현재 시그널을 반환
     */
    internal fun resolvedPrivacySignals(): DaroPrivacySignals = mergeStoredPrivacy(DaroPrivacySignals())

    /**
     * 기본 SharedPreferences 의 IAB 키를 읽은 뒤 저장된 값과 병합한다.
     */
    internal fun resolvedPrivacySignals(context: Context): DaroPrivacySignals {
        // Reads the whole default preference map once; a missing or wrongly typed key yields null.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).all
        val raw = DaroPrivacySignals(
            gdprApplies = preferences["IABTCF_gdprApplies"].asIabBoolean(),
            tcfConsent = (preferences["IABTCF_TCString"] as? String).normalizedPrivacyValue(),
            usPrivacy = (preferences["IABUSPrivacy_String"] as? String).normalizedPrivacyValue()
        )
        // Values set through the SDK override the IAB preference values, except coppa, which
        // ignores preferences.
        return mergeStoredPrivacy(raw)
    }

    internal fun getDefaultRepository(): DaroRemoteRepository {
        // Throws IllegalStateException when init has not been called.
        return repository ?: error("DaroSdk not initialized. Call DaroSdk.init() first.")
    }

    internal fun isInitialized(): Boolean = repository != null
}
