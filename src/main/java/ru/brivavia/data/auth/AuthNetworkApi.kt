package ru.brivavia.data.auth

import ru.brivavia.auth.UsageRules
import ru.brivavia.network.response.agreement.UsageRulesResponse

/**
 * Only title, text and accept URL carry over to the domain model.
 */
internal fun UsageRulesResponse.toModel(): UsageRules {
	return UsageRules(agreementTitle, agreementText, acceptUrl)
}
