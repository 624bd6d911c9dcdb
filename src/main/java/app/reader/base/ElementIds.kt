/*
 * Collects view ids used by the sign-up form and search screen under one object. Each constant has
 * the same value as the R.id of the same name, so callers can look up and compare views through
 * it.
 */
package app.reader.base

import com.clean.eating.R

/**
 * View ids of the screens; the same values as R.id.
 */
object ElementIds {
    /**
     * Each constant is named after its resource id; renaming an id in a layout needs the matching
     * line changed here.
     */
    const val accountId_field = R.id.accountId_field
    const val accountId_tip = R.id.accountId_tip
    const val checkbox_description = R.id.checkbox_description
    const val close_button = R.id.close_button
    const val confirm_password_field = R.id.confirm_password_field
    const val confirm_password_tip = R.id.confirm_password_tip
    const val create_account_button = R.id.create_account_button
    const val email_field = R.id.email_field
    const val email_tip = R.id.email_tip
    const val firstName_field = R.id.firstName_field
    const val firstName_tip = R.id.firstName_tip
    const val fragment_signup_form_extra_auth_options_rv = R.id.fragment_signup_form_extra_auth_options_rv
    const val lastName_field = R.id.lastName_field
    const val lastName_tip = R.id.lastName_tip
    const val opt_out_marketing_checkbox = R.id.opt_out_marketing_checkbox
    const val password_field = R.id.password_field
    const val password_tip = R.id.password_tip
    const val terms_of_service_button = R.id.terms_of_service_button
    const val search_fragment_container = R.id.search_fragment_container
    const val viewstub_empty_view = R.id.viewstub_empty_view
}
