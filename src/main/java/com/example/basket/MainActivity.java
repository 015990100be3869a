/*
 * Drives a single-screen scanner client that switches between two layouts by documentMode and
 * talks to an HTTP service using Basic authentication. Scans arrive as broadcasts. barcodeScanned
 * builds a JSON POST, and AsTaskHTTPRequest runs it off the UI thread. The task then hands the
 * body through http_result to doingAfterAsSync, which picks the handler by job name. In the
 * "Обычный" mode, takeout parses a BasketInfo and feeds its mode and cell back into the next scan
 * request. In the "Каморка" mode, scans and send-to-trip end in a reload that getOrdersInBaskets
 * parses. updateViews redraws whichever layout is active, errors show as a notification plus a
 * toast, and successes play a sound.
 */
package com.example.basket;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
    //------------------------------------------------------------------------------------------------
    static final String base_path="http://basket.example:82/ut/hs/stock";
    /**
     * The "user:password" pair, Base64-encoded on every request into the Basic Authorization
     * header.
     */
    static final String user_password = "API_USER:API_PASSWORD";
    //------------------------------------------------------------------------------------------------

    public String documentMode = "Обычный";

    /**
     * Time in ms of the last back press that did not exit; being static, it survives recreation of
     * the activity.
     */
    private static long back_pressed;
    public Toolbar toolbar;
    /**
     * Filled by selectDocumentMode each time the dialog opens; the click handler maps the chosen
     * position back to one of these mode strings.
     */
    public String documentModeArr[];

    BroadcastReceiver barcodeReceiver;
    /**
     * Action the scan receiver registered in onCreate listens for.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";

    /**
     * Body of the last successful response; onPostExecute stores it just before doingAfterAsSync,
     * and the parsers read this field rather than an argument.
     */
    public String http_result="";
    SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load in onCreate and played by playOk.
     */
    int soundIdShot;

    TextView orderNumberTrip_k_TextView;
    TextView orderNumberAll_k_TextView;

    ListView goodsListView;
    /**
     * Replaced in updateViews, since the adapter keeps a reference to the list it was built with
     * and the parsers assign whole new lists.
     */
    myAdapterGood goodsListViewAdapter;
    ArrayList<BasketListItem> goodsList;

    ListView ordersListView;
    myAdapterOrdersInBasketItems ordersInBasketItemsAdapter;
    public ArrayList<OrdersInBasketItem> ordersInBasketItems;


    /**
     * Sent as "mode" with every takeout request and replaced from each takeout response whose
     * error flag is false; starts at 0.
     */
    int mode=0;
    String modeName="";

    /**
     * Sent as "cell" with each takeout and taken from the cell of each takeout response whose
     * error flag is false.
     */
    int cellBasket=0; // это ячейка - корзина на сортировке

    TextView goodTextView;
    TextView cellTextView;
    TextView messageTextView;
    TextView modeTextView;
    /**
     * Last parsed takeout response, kept even when its error flag is set; updateViews shows its
     * cell, name and message.
     */
    public BasketInfo basketInfo;

    public String cbarcode = ""; // это общий штрихкод, заказ или корзина.
    public String pbarcode = ""; // это номер собранного заказа.

    /**
     * Builds a new adapter from the current list field instead of notifying the old one, because
     * the old adapter still points at the list that was replaced.
     */
    protected void updateViews() {
        setTitle("Sorting:" + this.documentMode);

        if (this.documentMode.equals("Обычный")) {

            this.goodsListViewAdapter = new myAdapterGood(this, this.goodsList);
            this.goodsListView.setAdapter(this.goodsListViewAdapter);
            this.goodsListViewAdapter.notifyDataSetInvalidated();
            this.goodsListView.invalidate();

            // Null until the first takeout response is parsed; switching back to the common layout
            // does not reset it, so the last cell and name reappear.
            if (this.basketInfo == null) {
                cellTextView.setText("");
                goodTextView.setText("");
                messageTextView.setText("->");
            } else {
                cellTextView.setText(Integer.toString(this.basketInfo.cell));
                goodTextView.setText(this.basketInfo.name);
                messageTextView.setText("->" + this.basketInfo.message);
            }
            modeTextView.setText(this.modeName);
        } else {
            // The counters are read from the new adapter, e.g. five orders with two in a trip show
            // "Всего: 5" and "В маршруте: 2".
            this.ordersInBasketItemsAdapter = new myAdapterOrdersInBasketItems(this, this.ordersInBasketItems);
            this.ordersListView.setAdapter(this.ordersInBasketItemsAdapter);
            this.ordersInBasketItemsAdapter.notifyDataSetInvalidated();
            this.ordersListView.invalidate();

            orderNumberAll_k_TextView.setText("Всего: "+Integer.toString(this.ordersInBasketItemsAdapter.getAllOrders()));
            orderNumberTrip_k_TextView.setText("В маршруте: "+Integer.toString(this.ordersInBasketItemsAdapter.getOrdersInTrip()));

        }

    }

    /**
     * Parses the body as a JSON array of OrdersInBasketItem. An empty body makes Gson return null,
     * so isEmpty throws and the catch reports a format error.
     */
    protected void getOrdersInBaskets(String rezult) {
        try {
            Gson gson = new GsonBuilder().create();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // OrdersInBasketItem objects instead of maps.
            Type collectionType = new TypeToken<ArrayList<OrdersInBasketItem>>() {
            }.getType();
            this.ordersInBasketItems = gson.fromJson(rezult, collectionType);
            if (this.ordersInBasketItems.isEmpty()) {
                updateViews();
                playOk();
            }
            else {
                // Only a non-empty list copies the last scanned barcode into pbarcode; both
                // branches redraw and play the sound.
                this.pbarcode=this.cbarcode; // это номер собранного заказа
                updateViews();
                playOk();
            }
        }
        catch (Exception e) {
            sayErr("ошибка формата getOrdersInBaskets");
        }
    }

    /**
     * Plays the loaded sample at full left and right volume, priority 0, no loop, normal rate.
     */
    public void playOk() {
        this.soundPool.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    private static final int NOTIFY_ID = 106;
    /**
     * Posts the notification under the fixed NOTIFY_ID, so each new error replaces the previous
     * one, and also shows a short toast; the scan receiver cancels all notifications on the next
     * scan.
     */
    public void sayErr(String strErr) {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT //cancel old intent and create new one
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(strErr)
                .setAutoCancel(true); // автоматически убрать уведомление после нажатия

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // Adds the default vibration and sound to the built notification's defaults flags.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        notificationManager.notify(NOTIFY_ID, notification);

        Toast toast = Toast.makeText(getApplicationContext(),
                strErr, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Short toast only, with no notification and no sound.
     */
    public void sayAnything(String strErr) {
        Toast toast = Toast.makeText(getApplicationContext(),
                strErr, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving takes two presses within 500 ms: the first only records the time, and a second
        // one inside that window runs the default back behaviour.
        if (back_pressed + 500 > System.currentTimeMillis()) {
            super.onBackPressed();
        }
        else {
            back_pressed = System.currentTimeMillis();
        }

        goBack();
    }

    private void goBack() {

    }

    /**
     * Parses the body as one BasketInfo. When its error flag is set, only the error is reported,
     * and mode, cell, goods list and views stay as they were, though basketInfo itself is already
     * replaced.
     */
    protected void takeout(String rezult) {
        try {
            Gson gson = new GsonBuilder().create();
            Type collectionType = new TypeToken<BasketInfo>() {
            }.getType();
            this.basketInfo = gson.fromJson(rezult, collectionType);
            if (this.basketInfo.error) {
                sayErr("ошибка " + this.basketInfo.errordesc);
            } else {
                // Copying mode and cell here makes the next scan's request carry what the server
                // returned, e.g. a response with cell 7 makes the next takeout send cell 7.
                this.mode = this.basketInfo.mode;
                this.modeName = this.basketInfo.mode_name;
                this.cellBasket = this.basketInfo.cell;

                this.goodsList = this.basketInfo.list;

                updateViews();
                playOk();

            }
        }
        catch (Exception e) {
            sayErr("ошибка формата");
        }
    }

    /**
     * Runs one request off the UI thread. execute takes five strings in fixed order: method, URL,
     * "user:password", body, and the job name later passed to doingAfterAsSync.
     */
    public class AsTaskHTTPRequest extends AsyncTask<String, Void, String> {
        public String whatDo;
        public Exception error; // ошибка связи или HTTP-статус не 2xx

        @Override
        protected String doInBackground(String... params) {
            String method=params[0];
            String path=params[1];
            String credential=params[2];
            String body=params[3];
            this.whatDo=params[4];

            String http_rezult="";

            try {
                HttpClient httpClient = new DefaultHttpClient();
                // Only GET and POST are built; any other method leaves the request null, and the
                // resulting NullPointerException is stored in error like a network failure.
                HttpRequestBase HttpRequest = null;

                if (method.equals("GET")) {
                    HttpRequest = new HttpGet(path);
                }
                else if (method.equals("POST")) {
                    HttpRequest = new HttpPost(path);
                    HttpPost HttpPostRequest=(HttpPost)HttpRequest;
                    // The POST body is sent as UTF-8 bytes; for GET the body argument is ignored.
                    HttpPostRequest.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
                }

                // The credential is Base64-encoded with NO_WRAP so the header value contains no
                // line break.
                HttpRequest.setHeader("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP));

                // BasicResponseHandler returns the body as a string and throws for error statuses,
                // which lands in the catch below.
                http_rezult = httpClient.execute(HttpRequest, new BasicResponseHandler());

            }
            catch (Exception e){
                this.error = e;
            }
            // On failure this is still the empty string, but onPostExecute checks error first and
            // does not forward it.
            return http_rezult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the handlers reached from here may update
            // views; a stored exception stops the chain with an error message.
            if (this.error != null) {
                sayErr("ошибка связи " + this.error);
                return;
            }
            // The field must be set before dispatch because takeout and getOrdersInBaskets read
            // http_result, not the result argument.
            http_result=result;
            doingAfterAsSync(this.whatDo);
        }
    }

    /**
     * Chooses the follow-up by the job name given as the fifth execute argument. The two send jobs
     * ignore their response and reload the order list, and unknown names do nothing.
     */
    public void doingAfterAsSync(String whatDo){
        switch (whatDo){
            case "takeout":
                takeout(this.http_result);
                break;
            case "getOrdersInBaskets":
                getOrdersInBaskets(http_result);
                break;
            case "sendToTrip":
                ordersBasketItemsRefresh();
                break;
            case "sendOrderFromKamorka":
                ordersBasketItemsRefresh();
                break;
            default:
                break;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////

    protected void changeDocumentMode() {
        // documentMode must already hold the new value. Each branch calls setContentView again, so
        // all view fields are looked up anew, and the second mode also starts a reload whose
        // result arrives later.
        if (this.documentMode.equals("Обычный")) {
            this.initContentViewCommon();
        }
        else {
            this.initContentViewKamorka();
            this.ordersBasketItemsRefresh();
        }
    }

    /**
     * POSTs a body with a fixed "source" value to getOrdersInBaskets; doingAfterAsSync passes the
     * response to the parser of the same name.
     */
    protected void ordersBasketItemsRefresh() {

        AsTaskHTTPRequest asTaskHTTPRequest = new AsTaskHTTPRequest();
        try {
            JSONObject jsonBody = new JSONObject();

            jsonBody.put("source", 5);

            String method = "POST";
            String path = MainActivity.base_path + "/getOrdersInBaskets";
            String credential = MainActivity.user_password;
            String body = jsonBody.toString();

            String jobName = "getOrdersInBaskets";
            // execute returns at once; failures during the request are reported by onPostExecute,
            // not by this catch.
            asTaskHTTPRequest.execute(method, path, credential, body, jobName);

        } catch (Exception e) {
            sayErr("ошибка отправки getOrdersInBaskets");
        }
    }

    /**
     * POSTs with an empty body; on success doingAfterAsSync reloads the order list so the inTrip
     * marks are refreshed.
     */
    protected void ordersBasketItemsSendTrip() {

        AsTaskHTTPRequest asTaskHTTPRequest = new AsTaskHTTPRequest();
        try {
            String method = "POST";
            String path = MainActivity.base_path + "/sendToTrip";
            String credential = MainActivity.user_password;
            String body = "";
            String jobName = "sendToTrip";

            asTaskHTTPRequest.execute(method, path, credential, body, jobName);

        } catch (Exception e) {
            sayErr("ошибка отправки sendToTrip");
        }
    }

    protected void selectDocumentMode() {

        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle("Выбор режима работы");

        documentModeArr= new String[2];
        documentModeArr[0]="Обычный";
        documentModeArr[1]="Каморка";

        builder.setItems(documentModeArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                if (pos >= 0) {
                    // The mode string is set first because changeDocumentMode branches on it;
                    // updateViews then draws the new layout, whose lists stay empty until a reload
                    // returns.
                    documentMode=documentModeArr[pos];
                    changeDocumentMode();

                    playOk();
                    updateViews();

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu); // это toolbar - добавить несколько иконок на toolbar
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh acts only in the second mode, while send-to-trip is sent in either mode; every
        // item then also goes to the base class.
        switch(item.getItemId()){
            case R.id.action_documentMode:
                selectDocumentMode();
                break;
            case R.id.action_refresh:
                if (documentMode.equals("Каморка")) {
                    ordersBasketItemsRefresh();
                }
                break;
            case R.id.action_sendTrip:
                ordersBasketItemsSendTrip();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the common layout, installs its toolbar as the action bar and binds an empty goods
     * list; view references from the other layout become stale, so this must run before
     * updateViews uses these fields.
     */
    public void initContentViewCommon() {

        setContentView(R.layout.activity_main); // по умолчанию Обычный, а не Каморка...

        // Находим наш Toolbar
        toolbar = this.findViewById(R.id.toolbar);
        // Устанавливаем наш Toolbar в качестве назодного Toolbar
        setSupportActionBar(toolbar);



        goodsListView = this.findViewById(R.id.GoodsListView);

        this.goodsList = new ArrayList<>();
        this.goodsListViewAdapter = new myAdapterGood(this, this.goodsList);
        this.goodsListView.setAdapter(goodsListViewAdapter);

        cellTextView = this.findViewById(R.id.cellTextView);
        goodTextView = this.findViewById(R.id.goodTextView);
        messageTextView= this.findViewById(R.id.messageTextView);
        modeTextView= this.findViewById(R.id.modeTextView);

    }

    /**
     * Same for the order layout; ordersInBasketItems is reset to an empty list, so the counters
     * read 0 until a reload returns.
     */
    public void initContentViewKamorka() {

        setContentView(R.layout.activity_main_kamorka);

        // Находим наш Toolbar
        toolbar = this.findViewById(R.id.toolbar_k);
        // Устанавливаем наш Toolbar в качестве назодного Toolbar
        setSupportActionBar(toolbar);



        orderNumberAll_k_TextView=this.findViewById(R.id.orderNumberAll_k);
        orderNumberTrip_k_TextView=this.findViewById(R.id.orderNumberTrip_k);

        ordersListView = this.findViewById(R.id.ordersListView);

        this.ordersInBasketItems = new ArrayList<>();
        this.ordersInBasketItemsAdapter = new myAdapterOrdersInBasketItems(this, this.ordersInBasketItems);
        this.ordersListView.setAdapter(ordersInBasketItemsAdapter);

        orderNumberTrip_k_TextView=this.findViewById(R.id.orderNumberTrip_k);
        orderNumberAll_k_TextView=this.findViewById(R.id.orderNumberAll_k);

    }

    /**
     * Starts in the common layout, loads the click sound and registers the scan receiver;
     * onDestroy undoes the registration and releases the SoundPool.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initContentViewCommon();
        this.setTitle("Basket:" + this.documentMode);

        // At most five sounds can play at once, on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = soundPool.load(this, R.raw.shot, 1);

        barcodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The scanned text comes in a string extra; cancelling all notifications first
                // clears any error notification left from an earlier request.
                String barcodeValue = intent.getStringExtra("com.symbol.datawedge.data_string");

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                barcodeScanned(barcodeValue);
            }
        };

        IntentFilter filter = new IntentFilter(MainActivity.BROADCAST_ACTION);
        registerReceiver(barcodeReceiver, filter);

        // Runs last and fills printerMacAddress, which print uses.
        loadSettings();
    }

    /**
     * Assigned in loadSettings; saveSettings dereferences it, so loadSettings must have run first,
     * as onCreate ensures.
     */
    SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings"; // Имя файла настроек

    public static final String APP_PREFERENCES_MAC_ADDRESS = "mac_address"; // ключ для получения значения адреса mac

    /**
     * адрес mac принтера
     */
    public String printerMacAddress;

    /**
     * метод, запись настроечных полей
     */
    public void saveSettings()  {
        // apply writes in the background; this is called from both onStop and onDestroy.
        SharedPreferences.Editor editor = mSettings.edit();

        // дописываем настройки приложения
        // поля соответствуют объявленным вверху переменным
        editor.putString(APP_PREFERENCES_MAC_ADDRESS, printerMacAddress);
        editor.apply();
    }

    /**
     * метод, считывание настроечных полей
     */
    public void loadSettings()  {
        // считываем настройки (или пропишем по умолчанию при первом запуске)
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // A stored value wins even when empty; only a missing key falls back to the fixed default
        // address.
        if(mSettings.contains(APP_PREFERENCES_MAC_ADDRESS)) {
            printerMacAddress = mSettings.getString(APP_PREFERENCES_MAC_ADDRESS, "");
        } else  {
            // адрес mac принтера по умолчанию
            printerMacAddress = "AC:3F:A4:B0:7B:29";
        }
    }

    /**
     * Reverses onCreate: the receiver registered there is unregistered and the SoundPool is
     * released, after saving settings.
     */
    protected void onDestroy() {
        saveSettings();
        this.unregisterReceiver(barcodeReceiver);
        this.soundPool.release();
        super.onDestroy();
    }

    /**
     * Settings are also saved here because onStop runs each time the screen leaves view, not only
     * at destruction.
     */
    protected void onStop() {
        saveSettings();
        super.onStop();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    private void barcodeScanned(String barcode) {
        // In the common mode the scan is sent with the current cell and mode, e.g. the first scan
        // of "123" sends cell 0, mode 0 and barcode "123".
        if (documentMode.equals("Обычный")) {

            AsTaskHTTPRequest asTaskHTTPRequest = new AsTaskHTTPRequest();
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("cell", cellBasket);
                jsonBody.put("mode", mode);
                jsonBody.put("barcode", barcode);

                String method = "POST";
                String path = MainActivity.base_path + "/takeout";
                String credential = MainActivity.user_password;
                String body = jsonBody.toString();
                String jobName = "takeout";

                asTaskHTTPRequest.execute(method, path, credential, body, jobName);

            } catch (Exception e) {
                sayErr("ошибка отправки");
            }

        } else { // else -> Каморка
            // Kept in cbarcode so getOrdersInBaskets can copy it into pbarcode after the reload
            // that follows.
            this.cbarcode = barcode;

            AsTaskHTTPRequest asTaskHTTPRequest = new AsTaskHTTPRequest();
            try {
                JSONObject jsonBody = new JSONObject();
                // The barcode must parse as a decimal int: "1234" gives order 1234, while letters
                // or values beyond int range throw NumberFormatException and end in the send error
                // message.
                jsonBody.put("order", Integer.valueOf(cbarcode));

                String method = "POST";
                String path = MainActivity.base_path + "/sendOrderFromKamorka";
                String credential = MainActivity.user_password;
                String body = jsonBody.toString();
                String jobName = "sendOrderFromKamorka";

                asTaskHTTPRequest.execute(method, path, credential, body, jobName);
            } catch (Exception e) {
                sayErr("ошибка отправки sendOrderFromKamorka");
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    void print(String bc) {
        // этикетка ZPL: штрихкод Code 128 и тот же номер текстом

        String to_print="^XA";
        // Label layout: the text field at y=125 sits above the barcode field at y=250, both at
        // x=30; ^BY2 sets a 2-dot module width, and ^BCN,100 a 100-dot-high barcode with no
        // printed interpretation line.
        to_print=to_print+"^FO30,250";
        to_print=to_print+"^BY2";
        to_print=to_print+"^BCN,100,N,N,N";
        to_print=to_print+"^FD"+bc;
        to_print=to_print+"^FS";
        to_print=to_print+"^ASN,100,100";
        to_print=to_print+"^FO30,125";
        to_print=to_print+"^FD"+bc;
        to_print=to_print+"^FS";
        to_print=to_print+"^XZ";

        PrintZPL printZPL = new PrintZPL();

        // Printing runs on its own thread inside PrintZPL, so this returns at once and a failure
        // is not reported here.
        printZPL.printZPLViaBluetooth(to_print,printerMacAddress);

    }

}
