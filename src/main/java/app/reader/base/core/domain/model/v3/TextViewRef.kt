package app.reader.base.core.domain.model.v3

/**
 * The texts of an authentication form that can be overridden.
 */
enum class TextViewRef {
    Title,
    Description,
    CreateAccountButton,
    EmailTip,
    FirstNameTip,
    LastNameTip,
    PasswordTip,
    ConfirmPasswordTip
}
