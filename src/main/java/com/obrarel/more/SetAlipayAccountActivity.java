/*
 * Lets the user enter a pay account and hands it back to the caller as a result under ACCOUNT_KEY.
 * The field starts with any account passed in the launching intent. Only text that checks as a
 * phone number or an email address is returned.
 */
package com.obrarel.more;

import android.content.Intent;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.BaseBusiness;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.EditTextDel;

public class SetAlipayAccountActivity extends BaseActivity {
    public static final String ACCOUNT_KEY = "accountKey";
    @ViewInject(R.id.et_alipay_account)
    private EditTextDel         mEtAccount;

    @Override
    public void addViewIntoContent() {
        View view = View.inflate(this, R.layout.activity_set_alipay_account, null);
        mBaseContent.addView(view);
        ViewUtils.inject(this);
        setTitle(R.string.alipay_account);
        setLeftVisibility(View.VISIBLE);
        if (getIntent() != null) {
            String account = getIntent().getStringExtra(ACCOUNT_KEY);
            if (!TextUtils.isEmpty(account)) {
                mEtAccount.setText(account);
            }
        }
    }

    @OnClick({ R.id.btn_set_account, R.id.left_view })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set_account:
                // Surrounding whitespace is trimmed before validation and is not part of the
                // returned value.
                String account = mEtAccount.getText().toString().trim();
                if (TextUtils.isEmpty(account)
                    || (!BaseBusiness.checkPhoneNum(account) && !BaseBusiness
                            .checkEmailAddr(account))) {
                    // On rejection the field is refocused with the keyboard shown and its text
                    // selected, so the next keystroke replaces it.
                    ToastUtil.showToast(this, R.string.error_alipay_account, Toast.LENGTH_LONG);
                    mEtAccount.requestFocus();
                    PhoneUtil.showIMM(this, mEtAccount);
                    Selection.selectAll(mEtAccount.getText());
                    return;
                }
                PhoneUtil.hideIMM(this, getWindow().getCurrentFocus().getWindowToken());
                Intent intent = new Intent();
                intent.putExtra(ACCOUNT_KEY, account);
                // The account is returned only with RESULT_OK; the back button below finishes
                // without setting a result.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.left_view:
                finish();
                break;
            default:
                break;
        }
    }
}
