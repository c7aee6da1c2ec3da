/*
 * Shows a product's title, price and icon and lets the user pay for it through Alipay or WeChat
 * Pay. The caller passes payer, buyer and product data as intent extras. A click on a payment area
 * picks the way, and submit asks the server to create an order for that way. Alipay order data is
 * turned into a query string and paid on a worker thread, and the result comes back through a
 * Handler on the main thread. A WeChat payment request is built from the server's XML reply, and
 * its outcome arrives as an EventBus Toggle. On success both paths post a PlaybackOptions event
 * and close the screen.
 */
package com.dravorio.dravorio.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ServiceApi;
import app.model3.PlaybackOptions;
import app.model3.Toggle;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.alipay.sdk.app.PayTask;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.UiUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import http.HttpCallback;
import de.greenrobot.event.EventBus;
import exception.HttpException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PayActivity extends DravorioBaseActivity implements Handler.Callback {

    /**
     * The bundle must hold the keys that onCreate reads; without payUser or buyUser the screen
     * closes right after it opens.
     */
    public static void start2(Context context, Bundle bundle) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Bind(R.id.imgPaywayWeixinSel) ImageView imgPaywayWeixinSel;
    @Bind(R.id.textPayPrice) TextView textPayPrice;
    @Bind(R.id.textPaywayAlipay) TextView textPaywayAlipay;
    @Bind(R.id.imgPaywayAlipaySel) ImageView imgPaywayAlipaySel;
    @Bind(R.id.textPayTitle) TextView textPayTitle;
    @Bind(R.id.imageViewIcon) ImageView imageViewIcon;
    @Bind(R.id.btnSubmit) Button btnSubmit;

    private String title;
    private String price;
    private String logo;

    /**
     * Built afresh on each showPayInfo call.
     */
    DisplayImageOptions displayOptions;

    /**
     * These four values are sent with both order requests and copied into the PlaybackOptions
     * event on success.
     */
    long payUser;
    long buyUser;
    String productType;
    String productId;

    private ProgressDialog progressDialog;

    /**
     * Created while the activity is constructed, so sendReq and registerApp can use it at any
     * later point.
     */
    final IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        ButterKnife.bind(this);

        // Registration is needed for onEventMainThread to receive Toggle events, and onDestroy
        // undoes it.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        price = intent.getStringExtra("price");
        logo = intent.getStringExtra("logo");

        productType = intent.getStringExtra("productType");
        productId = intent.getStringExtra("productId");

        // A missing long extra reads as -1, which the check below treats as invalid.
        payUser = intent.getLongExtra("payUser", -1);
        buyUser = intent.getLongExtra("buyUser", -1);

        // finish() does not return from onCreate, so the rest of the method still runs for a
        // screen that is closing.
        if(payUser < 0 || buyUser<0) {
            finish();
        }

        showPayInfo();

        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Icon images load with a rounded displayer and are not cached in memory, and the default user
     * icon shows while loading and on failure.
     */
    private void showPayInfo() {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_user_icon)
                .showImageOnFail(R.drawable.default_user_icon)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer())
                .build();

        // With an empty or null logo the icon keeps whatever image the layout gives it.
        if(!TextUtils.isEmpty(logo)) {
            ImageLoader.getInstance().displayImage(logo, imageViewIcon, displayOptions);
        }
        textPayTitle.setText(title);
        // A fixed suffix is appended to the price text as given; a missing price shows as "null"
        // followed by that suffix.
        textPayPrice.setText(price + "/年");
    }

    /**
     * Satisfies Handler.Callback; returning false means no message is handled here. Alipay results
     * go to messageHandler instead.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered by EventBus on the main thread; an enabled Toggle counts as a successful WeChat
     * payment.
     */
    public void onEventMainThread(Toggle toggle) {
        if(toggle.isEnabled()){
            // Quality 2 marks this path, while the Alipay path posts quality 1; buyUser goes into
            // the end position and payUser into the start position.
            EventBus.getDefault().post(new PlaybackOptions(true, productType, productId)
                    .setQuality(2)
                    .setEndPosition(buyUser)
                    .setStartPosition(payUser));
            UiUtils.showToast(this, "支付成功");
            finish();
        } else {
            UiUtils.showToast(this, "支付失败");
        }
    }


    /**
     * Shows the tick on the chosen way, hides the other one and records the choice in payWay.
     */
    @OnClick({R.id.areaPaywayAlipay, R.id.areaPaywayWeixin})
    public void onAreaPaywayClick(View v) {
        switch (v.getId()) {
            case R.id.areaPaywayAlipay:
                imgPaywayAlipaySel.setVisibility(View.VISIBLE);
                imgPaywayWeixinSel.setVisibility(View.INVISIBLE);
                payWay = 1;
                break;
            case R.id.areaPaywayWeixin:
                imgPaywayAlipaySel.setVisibility(View.INVISIBLE);
                imgPaywayWeixinSel.setVisibility(View.VISIBLE);
                payWay = 2;
                break;
        }
    }

    /**
     * 1 means Alipay and 2 means WeChat, and Alipay is chosen until the user taps the WeChat area.
     */
    private int payWay = 1;

    /**
     * Any payWay other than 1 or 2 does nothing.
     */
    @OnClick(R.id.btnSubmit)
    public void onSubmitClick() {
        switch (payWay) {
            case 1:
                payByAlipay();
                break;
            case 2:
                payByWeixin();
                break;
        }
    }

    /**
     * Shows a loading dialog, asks the server for a WeChat order, then hands the signed fields to
     * the WeChat app.
     */
    public void payByWeixin() {
        showLoading();
        ServiceApi.submitWeixinOrder(this, payUser, buyUser, productType, productId, new HttpCallback(){
            @Override
            public void onSuccess(String t) {
                hideLoading();
                if (!TextUtils.isEmpty(t)) {
                    // The reply comes wrapped in quotes: replaceFirst removes the first double
                    // quote, and substring drops the last character. For example, "<xml>..</xml>"
                    // with its quotes becomes <xml>..</xml>.
                    String data = t.replaceFirst("\"", "");
                    data = data.substring(0, data.length() - 1);
                    // Keys are the XML element names, so each PayReq field below is read from the
                    // element of the same name; a missing element leaves that field null.
                    Map<String, String> map = parseXmlToMap(data);
                    PayReq request = new PayReq();
                    request.appId = map.get("appid");
                    request.partnerId = map.get("partnerid");
                    request.prepayId= map.get("prepayid");
                    request.packageValue = map.get("package");
                    request.nonceStr= map.get("noncestr");
                    request.timeStamp= map.get("timestamp");
                    request.sign= map.get("sign");
                    wxApi.sendReq(request);
                } else {
                    UiUtils.showToast(PayActivity.this, "下单失败");
                }
            }

            @Override
            public void onFailure(HttpException e, int errorNo, Exception e2) {
                hideLoading();
                UiUtils.showToast(PayActivity.this, "下单失败");
            }
        });
    }

    /**
     * Returns a map from element name to text for every element under the root, or null if parsing
     * throws.
     */
    public Map<String ,String> parseXmlToMap(String xml) {
        Map<String, String> map = null;
        try {
            map = new HashMap<String, String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // nextText moves the parser to the element's end tag, so next() then goes on to the
            // following element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The root element is skipped. Any other element that holds child elements
                        // makes nextText throw, and the whole result becomes null.
                        if (!"xml".equals(nodeName)) {
                            //获取解析的数据
                            map.put(nodeName, parser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e("orion",e.toString());
            map = null;
        }
        return map;
    }

    /**
     * A new dialog is made for each call, with theme 3 passed to the constructor, and stored in
     * the field that hideLoading dismisses.
     */
    private void showLoading() {
        progressDialog = new ProgressDialog(this, 3);
        progressDialog.setMessage("加载中");
        progressDialog.show();
    }

    /**
     * The null check covers a callback that arrives before any dialog has been created.
     */
    private void hideLoading() {
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a loading dialog, asks the server for an Alipay order as JSON, then pays on worker
     * threads.
     */
    public void payByAlipay() {
        showLoading();
        ServiceApi.submitAlipayOrder(this, payUser, buyUser, productType, productId, new HttpCallback() {
            @Override
            public void onSuccess(final String payInfo) {
                hideLoading();
                if (TextUtils.isEmpty(payInfo)) {
                    UiUtils.showToast(PayActivity.this, "下单失败");
                } else {
                    // Parsing happens off the UI thread. If the JSON is invalid, parseJson returns
                    // null and nothing further happens, and the dialog is already hidden.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AlipayOrder order = AlipayOrder.parseJson(payInfo);
                            if (order != null) {
                                String orderInfo = order.toQueryString();
                                startAlipay(orderInfo);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(HttpException e, int errorNo, Exception e2) {
                hideLoading();
                UiUtils.showToast(PayActivity.this, "网络请求失败");
            }
        });
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread, and the result
     * reaches the UI through messageHandler.
     */
    public void startAlipay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                String result = alipay.pay(orderInfo);
                // what = 1 selects the result-handling branch in messageHandler.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created on the main thread as the activity is constructed, so its messages run on the main
     * looper, where Toasts and finish() are allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Splits the raw result string into its status, result and memo parts.
                    AlipayResult payResult = new AlipayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // Only status 9000 posts the PlaybackOptions event and closes the screen; 8000
                    // shows a pending toast; any other status shows a failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new PlaybackOptions(true, productType, productId)
                                .setQuality(1)
                                .setEndPosition(buyUser)
                                .setStartPosition(payUser));
                        finish();
                    } else if(TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(PayActivity.this, "支付结果确认中",
                                Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(PayActivity.this, "支付失败",
                                Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                // Shows msg.obj in a toast, prefixed with a fixed label.
                case 2:
                    Toast.makeText(PayActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Holds the parts of an Alipay result string made of key={value} pairs separated by
     * semicolons.
     */
    public static class AlipayResult {

        private String resultStatus;
        private String result;
        private String memo;

        public AlipayResult(String rawResult) {

            // An empty or null result leaves every part null, so the status matches neither branch
            // and the handler shows the failure toast.
            if (TextUtils.isEmpty(rawResult))
                return;

            String[] resultParams = rawResult.split(";");
            for (String resultParam : resultParams) {
                if (resultParam.startsWith("resultStatus")) {
                    resultStatus = bringValue(resultParam, "resultStatus");
                }
                if (resultParam.startsWith("result")) {
                    result = bringValue(resultParam, "result");
                }
                if (resultParam.startsWith("memo")) {
                    memo = bringValue(resultParam, "memo");
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo=" + "{" + memo
                    + "};result={" + result + "}";
        }

        /**
         * Takes the text after key={ up to the last closing brace. For example, with "memo={abc}"
         * and key memo, start is 0, the text after "memo={" is "abc}", and the value returned is
         * "abc".
         */
        private String bringValue(String sourceStr, String key) {
            String tmpKey = key + "={";
            int start = sourceStr.indexOf(tmpKey);
            String tmpValue = sourceStr.substring(start + tmpKey.length());
            return tmpValue.substring(0, tmpValue.lastIndexOf("}"));
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Carries the order fields the server returns as JSON and turns them into the string that
     * PayTask.pay takes.
     */
    public static class AlipayOrder {

        String body;
        String inputCharset;
        String itBPay;
        String notifyUrl;
        String outTradeNo;
        String partner;
        String paymentType;
        String sellerId;
        String service;
        String subject;
        String totalFee;
        String sign;
        String signType;

        private AlipayOrder() {

        }

        /**
         * Builds key="value" pairs joined by &, in a fixed order. For example, the output begins
         * body="x"&input_charset="utf-8" when those two fields hold x and utf-8.
         */
        public String toQueryString() {
            StringBuilder builder = new StringBuilder();

            builder.append("body=").append("\"").append(body).append("\"");
            builder.append("&input_charset=").append("\"").append(inputCharset).append("\"");
            builder.append("&it_b_pay=").append("\"").append(itBPay).append("\"");
            builder.append("&notify_url=").append("\"").append(notifyUrl).append("\"");
            builder.append("&out_trade_no=").append("\"").append(outTradeNo).append("\"");
            builder.append("&partner=").append("\"").append(partner).append("\"");
            builder.append("&payment_type=").append("\"").append(paymentType).append("\"");
            builder.append("&seller_id=").append("\"").append(sellerId).append("\"");
            builder.append("&service=").append("\"").append(service).append("\"");
            builder.append("&subject=").append("\"").append(subject).append("\"");
            builder.append("&total_fee=").append("\"").append(totalFee).append("\"");
            builder.append("&sign=").append("\"").append(sign).append("\"");
            builder.append("&sign_type=").append("\"").append(signType).append("\"");

            return builder.toString();
        }

        /**
         * Returns null only when the text is not a valid JSON object.
         */
        public static AlipayOrder parseJson(String json) {
            try {
                AlipayOrder order = new AlipayOrder();
                JSONObject jo = new JSONObject(json);
                // optString gives an empty string for a missing key, so a parsed order never holds
                // null fields and toQueryString then writes "".
                order.body = jo.optString("body");
                order.inputCharset = jo.optString("input_charset");
                order.itBPay = jo.optString("it_b_pay");
                order.notifyUrl = jo.optString("notify_url");
                order.outTradeNo = jo.optString("out_trade_no");
                order.partner = jo.optString("partner");
                order.paymentType = jo.optString("payment_type");
                order.sellerId = jo.optString("seller_id");
                order.service = jo.optString("service");
                order.sign = jo.optString("sign");
                order.signType = jo.optString("sign_type");
                order.subject = jo.optString("subject");
                order.totalFee = jo.optString("total_fee");
                return order;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
