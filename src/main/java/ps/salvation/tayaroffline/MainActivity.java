/*
 * Runs a meter-reading screen that keeps subscribers and readings in a local DB and goes to the
 * network only to log in, download the subscriber list, upload pending readings and close a cycle.
 * onCreate wires the views and buttons, then loadLocal fills subs, and render rebuilds the card
 * list from subs plus each subscriber's saved reading. A reading whose synced flag is 0 can be
 * edited or deleted; render and saveReading treat synced 1 as uploaded and locked. Network calls
 * run on new threads and post results back through runOnUiThread, while the token, distributor id
 * and last price are shared through the auth SharedPreferences.
 */
package ps.salvation.tayaroffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * The API server; the system property tayar.api points the app at another one, such as the
     * stand-in in stubs/.
     */
    static final String API = System.getProperty("tayar.api", "https://api.example/offline/api.php");

    /**
     * Local store for subscribers and readings; it is used from the UI thread and from the
     * download, sync and finish-cycle worker threads.
     */
    DB db;

    /**
     * The auth preferences hold token (empty when not logged in), dist_id (0 when unset) and
     * price, the last price per unit stored as a float.
     */
    SharedPreferences pref;

    /**
     * Container that render clears and refills with one card per subscriber that passes the search
     * and filter.
     */
    LinearLayout list;

    TextView stats;

    TextView netStatus;

    TextView distLabel;

    EditText search;

    Spinner sortSpinner;

    Spinner filterSpinner;

    /**
     * Must equal one of the sorts labels in setupFilters because render compares it by string; the
     * default is the first label, which falls through to the name comparison.
     */
    String sortMode = "الاسم أبجدياً";

    /**
     * Must equal one of the filters labels; the default is the first label, which matches none of
     * render's filter checks, so nothing is hidden.
     */
    String filterMode = "الكل";

    /**
     * Cached subscriber list; it is only ever reassigned (by loadLocal, download and finishCycle),
     * and render sorts a copy, so the cached order is left alone.
     */
    ArrayList<Subscriber> subs = new ArrayList<>();

    /**
     * Views are looked up before updateNet, setupFilters and the TextWatcher use them, and
     * loadLocal runs last so its render sees the search box and spinners already set up.
     */
    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        db = new DB(this);
        pref = getSharedPreferences("auth",MODE_PRIVATE);
        list = findViewById(R.id.list);
        stats = findViewById(R.id.stats);
        netStatus = findViewById(R.id.netStatus);
        distLabel = findViewById(R.id.distLabel);
        search = findViewById(R.id.search);
        sortSpinner = findViewById(R.id.sortSpinner);
        filterSpinner = findViewById(R.id.filterSpinner);
        // A dist_id of 0 is read as no distributor being logged in.
        int d = pref.getInt("dist_id",0);
        if(d > 0){
            distLabel.setText("الموزع: #"+d);
        }else{
            distLabel.setText("الموزع: غير مسجل");
        }
        updateNet();
        View loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(v->loginDialog());
        // The login button is shown only while no token is stored.
        loginBtn.setVisibility(pref.getString("token","").isEmpty()?View.VISIBLE:View.GONE);
        findViewById(R.id.downloadBtn).setOnClickListener(v->download());
        findViewById(R.id.syncBtn).setOnClickListener(v->sync());
        findViewById(R.id.finishCycleBtn).setOnClickListener(v->finishCycle());
        setupFilters();
        // Each change to the search text rebuilds the whole list with the new query.
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int c,int n){}
            public void onTextChanged(CharSequence s,int a,int c,int n){render();}
            public void afterTextChanged(Editable e){}
        });
        loadLocal();
    }

    /**
     * Returns true only when an active network exists and reports connected; it does not check
     * whether the API server answers.
     */
    boolean online(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo n = cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    /**
     * Refreshes the status label; the network actions call it first so the label matches the
     * online check they are about to make.
     */
    void updateNet(){
        if(online()){
            netStatus.setText("● متصل");
            netStatus.setTextColor(Color.rgb(5,150,105));
        }else{
            netStatus.setText("● يعمل بدون إنترنت");
            netStatus.setTextColor(Color.rgb(180,83,9));
        }
    }

    /**
     * The listeners store the chosen label itself rather than its position, so the strings render
     * compares against must stay identical to these arrays.
     */
    void setupFilters(){
        final String[] sorts = {"الاسم أبجدياً","رقم الاشتراك","رقم العداد","الطبلون / المحول"};
        final String[] filters = {"الكل","لم تُدخل القراءة","تم إدخال القراءة","غير متزامنة","متزامنة"};
        ArrayAdapter<String> sortAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sorts);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        ArrayAdapter<String> filterAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,filters);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> p,View v,int pos,long id){sortMode=sorts[pos];render();}
            public void onNothingSelected(AdapterView<?> p){}
        });
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> p,View v,int pos,long id){filterMode=filters[pos];render();}
            public void onNothingSelected(AdapterView<?> p){}
        });
    }

    /**
     * Called on the UI thread from onCreate, so the posted render runs right away there.
     */
    void loadLocal(){
        subs = db.subscribers();
        runOnUiThread(()->render());
    }

    /**
     * Uses its own buttons instead of builder buttons so an empty field can return early and leave
     * the dialog open.
     */
    void loginDialog(){
        updateNet();
        if(!online()){
            toast("تسجيل الدخول يحتاج الإنترنت.");
            return;
        }
        AlertDialog dialog=new AlertDialog.Builder(this).create();
        LinearLayout box=new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(50,30,50,20);
        TextView title=new TextView(this);
        title.setText("تسجيل دخول الموزع");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setGravity(android.view.Gravity.CENTER);
        title.setPadding(0,10,0,25);
        EditText phone=new EditText(this);
        phone.setHint("رقم الجوال");
        phone.setSingleLine(true);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText pass=new EditText(this);
        pass.setHint("كلمة المرور");
        pass.setSingleLine(true);
        pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button loginButton=new Button(this);
        loginButton.setText("دخول");
        Button cancelButton=new Button(this);
        cancelButton.setText("إلغاء");
        box.addView(title);
        box.addView(phone);
        box.addView(pass);
        box.addView(loginButton);
        box.addView(cancelButton);
        dialog.setView(box);
        loginButton.setOnClickListener(v->{
            // The phone is trimmed but the password is sent exactly as typed.
            String phoneValue=phone.getText().toString().trim();
            String passValue=pass.getText().toString();
            if(phoneValue.length()==0||passValue.length()==0){
                toast("أدخل رقم الهاتف وكلمة المرور");
                return;
            }
            toast("جاري تسجيل الدخول...");
            dialog.dismiss();
            doLogin(phoneValue,passValue);
        });
        cancelButton.setOnClickListener(v->dialog.dismiss());
        dialog.show();
    }

    /**
     * Sends the login on a new thread; on success the token and dist_id are saved with apply and
     * the label update is posted to the UI thread. A response without token or dist_id throws and
     * ends in the connection-error toast.
     */
    void doLogin(String phone,String pass){
        new Thread(()->{
            try{
                // Both fields go through enc so characters such as & or + cannot break the form
                // body; no token is attached.
                JSONObject o=post(API+"?action=login","phone="+enc(phone)+"&password="+enc(pass));
                if(o.optBoolean("success")){
                    String token=o.getString("token");
                    int distId=o.getInt("dist_id");
                    pref.edit().putString("token",token).putInt("dist_id",distId).apply();
                    runOnUiThread(()->{
                        distLabel.setText("الموزع: #"+distId);
                        toast("تم تسجيل الدخول بنجاح");
                    });
                }else{
                    final String message=o.optString("message","فشل تسجيل الدخول");
                    runOnUiThread(()->toast(message));
                }
            }catch(Exception e){
                runOnUiThread(()->toast("تعذر الاتصال بالسيرفر: "+e.getMessage()));
            }
        }).start();
    }

    /**
     * Checks the network first, then the token, and only then starts the worker thread, so each
     * failed precondition ends in a toast with no request made.
     */
    void download(){
        updateNet();
        if(!online()){
            toast("البيانات المحلية جاهزة للعمل. لا يوجد إنترنت للتحميل.");
            return;
        }
        final String token=pref.getString("token","");
        if(token.isEmpty()){
            toast("سجل الدخول أولاً أثناء توفر الإنترنت.");
            return;
        }
        new Thread(()->{
            try{
                JSONObject o=get(API+"?action=download",token);
                if(!o.optBoolean("success")){
                    final String message=o.optString("message","تعذر التحميل");
                    runOnUiThread(()->toast(message));
                    return;
                }
                final JSONArray a=o.getJSONArray("subscribers");
                // The DB is replaced before subs is reloaded from it, so the list shown afterwards
                // comes from the DB rather than from the raw JSON.
                db.replaceSubscribers(a);
                if(o.has("last_price")){
                    // A last_price that is present but not numeric stores 1, the optDouble
                    // fallback.
                    pref.edit().putFloat("price",(float)o.optDouble("last_price",1)).apply();
                }
                subs=db.subscribers();
                runOnUiThread(()->{
                    render();
                    toast("تم تحميل "+a.length()+" مشترك إلى الجهاز");
                });
            }catch(Exception e){
                // Any exception, whether network, JSON or DB, gives this same message.
                runOnUiThread(()->toast("تعذر التحميل. البيانات المحلية لم تتأثر."));
            }
        }).start();
    }

    /**
     * Validates the text and writes it to the DB for subscriber id. Example: with prev 120, "120"
     * and "135.5" are saved, "119.5" is rejected and "12a" fails to parse.
     */
    void saveReading(int id,double prev,EditText input){
        String s=input.getText().toString().trim();
        if(s.isEmpty()){
            toast("أدخل القراءة الحالية");
            return;
        }
        final double cur;
        try{
            cur=Double.parseDouble(s);
        }catch(Exception e){
            toast("القراءة غير صحيحة");
            return;
        }
        // A value equal to the previous reading is accepted; only a strictly smaller one is
        // rejected.
        if(cur<prev){
            toast("القراءة الحالية أقل من السابقة: "+prev);
            return;
        }
        DB.Read old=db.readingForSubscriber(id);
        // Once synced, a reading stays locked until finishCycle clears the readings.
        if(old!=null&&old.synced==1){
            toast("هذه القراءة تمت مزامنتها. أنهِ الدورة وحمّل البيانات الجديدة أولاً.");
            return;
        }
        // The price comes from preferences and falls back to 1 when none has been stored; the sync
        // dialog can later overwrite it for pending readings.
        db.saveOrUpdateReading(id,prev,cur,pref.getFloat("price",1));
        render();
        if(old==null){
            toast("تم حفظ القراءة محلياً");
        }else{
            toast("تم تعديل القراءة المحلية");
        }
    }

    /**
     * Only a stored reading with synced 0 can be deleted, and only after the user confirms.
     */
    void deleteReading(final int subscriberId){
        DB.Read r=db.readingForSubscriber(subscriberId);
        if(r==null){
            toast("لا توجد قراءة محفوظة لهذا المشترك.");
            return;
        }
        if(r.synced==1){
            toast("القراءة تمت مزامنتها ولا تُحذف من الجهاز قبل إنهاء الدورة.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("حذف القراءة").setMessage("هل تريد حذف القراءة المحلية لهذا المشترك؟").setPositiveButton("حذف",(d,w)->{
            db.deleteUnsyncedReading(subscriberId);
            render();
            toast("تم حذف القراءة المحلية");
        }).setNegativeButton("إلغاء",null).show();
    }

    /**
     * Checks the network, the token and that pending readings exist, then asks for the price
     * before anything is uploaded.
     */
    void sync(){
        updateNet();
        if(!online()){
            toast("القراءات محفوظة محلياً وستبقى حتى يعود الإنترنت.");
            return;
        }
        final String token=pref.getString("token","");
        if(token.isEmpty()){
            toast("سجل الدخول أولاً أثناء توفر الإنترنت.");
            return;
        }
        final ArrayList<DB.Read> pending=db.pending();
        if(pending.isEmpty()){
            toast("لا توجد قراءات غير متزامنة.");
            return;
        }
        final EditText priceInput=new EditText(this);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setSingleLine(true);
        // With no stored price the dialog offers 15, which differs from the fallback of 1 used in
        // saveReading and download.
        final float lastPrice=pref.getFloat("price",15);
        priceInput.setText(String.valueOf(lastPrice));
        priceInput.setSelectAllOnFocus(true);
        priceInput.setHint("سعر الكيلو");
        LinearLayout box=new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The side padding is 20dp converted to pixels, while the top padding of 8 is raw pixels.
        int pad=(int)(20*getResources().getDisplayMetrics().density);
        box.setPadding(pad,8,pad,0);
        TextView label=new TextView(this);
        label.setText("سعر الكيلو المعتمد لهذه المزامنة");
        label.setTextSize(16);
        label.setPadding(0,0,0,8);
        box.addView(label);
        box.addView(priceInput);
        // The positive button gets a null listener here and is given its real handler in the show
        // listener below.
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("⚡ مزامنة القراءات").setMessage("سيتم اعتماد السعر التالي على "+pending.size()+" قراءة غير متزامنة.").setView(box).setPositiveButton("بدء المزامنة",null).setNegativeButton("إلغاء",null).create();
        // The positive button is rebound so an invalid price keeps the dialog open
        dialog.setOnShowListener(x->{
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
                String text=priceInput.getText().toString().trim();
                final double price;
                try{
                    price=Double.parseDouble(text);
                }catch(Exception e){
                    priceInput.setError("أدخل سعراً صحيحاً");
                    return;
                }
                // Accepted range is above 0 up to 1000 inclusive: "0" and "1000.01" are rejected,
                // "1000" is accepted.
                if(price<=0||price>1000){
                    priceInput.setError("سعر الكيلو غير صحيح");
                    return;
                }
                // The accepted price becomes the dialog default next time and is passed to
                // db.updatePendingPrice before the upload starts.
                pref.edit().putFloat("price",(float)price).apply();
                db.updatePendingPrice(price);
                dialog.dismiss();
                performSync(price);
            });
        });
        dialog.show();
    }

    /**
     * Queries the pending list again instead of reusing sync's list, then uploads each reading in
     * order on one worker thread.
     */
    void performSync(final double selectedPrice){
        final String token=pref.getString("token","");
        final ArrayList<DB.Read> pending=db.pending();
        toast("جاري مزامنة "+pending.size()+" قراءة بسعر "+selectedPrice);
        new Thread(()->{
            int ok=0;
            int fail=0;
            String lastError="";
            for(DB.Read r:pending){
                try{
                    // Only uuid is URL-encoded; the numbers are appended with Java's default
                    // formatting, so 120 becomes 120.0 in the query.
                    String url=API+"?action=sync&uuid="+enc(r.uuid)+"&subscriber_id="+r.subId+"&previous_reading="+r.prev+"&current_reading="+r.cur+"&price_per_kwh="+selectedPrice;
                    JSONObject o=get(url,token);
                    if(o.optBoolean("success")){
                        // Only readings the server accepts are marked; failed ones stay pending
                        // and are retried by the next sync.
                        db.markSynced(r.uuid);
                        ok++;
                    }else{
                        fail++;
                        lastError=o.optString("message","فشل غير معروف");
                    }
                }catch(Exception e){
                    fail++;
                    // Only the last failure's message is kept for the summary toast.
                    lastError=e.getMessage()==null?"تعذر الاتصال بالسيرفر":e.getMessage();
                }
            }
            // Final copies are needed because the lambda cannot capture the changing counters.
            final int successCount=ok;
            final int failCount=fail;
            final String errorMessage=lastError;
            runOnUiThread(()->{
                render();
                if(failCount==0){
                    toast("تمت مزامنة جميع القراءات بنجاح: "+successCount+" | السعر: "+selectedPrice);
                }else{
                    toast("المزامنة: "+successCount+" ناجحة، "+failCount+" لم تتم. "+errorMessage);
                }
            });
        }).start();
    }

    /**
     * The pending check comes before the online check, so the cycle cannot be finished while
     * unsynced readings remain, whether or not the device is online.
     */
    void finishCycle(){
        updateNet();
        int pendingCount=db.pending().size();
        if(pendingCount>0){
            toast("لا يمكن إنهاء الدورة. يوجد "+pendingCount+" قراءة لم تتم مزامنتها بعد.");
            return;
        }
        if(!online()){
            toast("إنهاء الدورة يحتاج الإنترنت لتحميل القراءات الجديدة.");
            return;
        }
        final String token=pref.getString("token","");
        if(token.isEmpty()){
            toast("سجل الدخول أولاً.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("إنهاء دورة القراءات").setMessage("سيتم تحميل البيانات الجديدة من السيرفر، ثم حذف سجلات القراءات المحلية القديمة. القراءة التي تمت مزامنتها ستصبح القراءة السابقة الجديدة.").setPositiveButton("إنهاء وتحديث",(dialog,which)->{
            toast("جاري تحميل البيانات الجديدة...");
            new Thread(()->{
                try{
                    JSONObject o=get(API+"?action=download",token);
                    // A refused response returns before clearReadings, so local readings are kept.
                    if(!o.optBoolean("success")){
                        final String message=o.optString("message","تعذر تحميل البيانات الجديدة");
                        runOnUiThread(()->toast(message));
                        return;
                    }
                    final JSONArray a=o.getJSONArray("subscribers");
                    // Old readings are cleared before the new subscribers are stored, which starts
                    // the new cycle with no readings.
                    db.clearReadings();
                    db.replaceSubscribers(a);
                    if(o.has("last_price")){
                        pref.edit().putFloat("price",(float)o.optDouble("last_price",1)).apply();
                    }
                    subs=db.subscribers();
                    runOnUiThread(()->{
                        render();
                        toast("تم إنهاء الدورة وتحميل البيانات الجديدة. جاهز لدورة قراءات جديدة.");
                    });
                }catch(Exception e){
                    runOnUiThread(()->toast("تعذر تحديث البيانات. لم يتم حذف القراءات المحلية."));
                }
            }).start();
        }).setNegativeButton("إلغاء",null).show();
    }

    /**
     * Rebuilds the stats line and every card from subs and the DB; it reads the DB for each
     * subscriber and for each sort comparison.
     */
    void render(){
        // Guards a render that arrives before onCreate has found the views.
        if(list==null||search==null)return;
        list.removeAllViews();
        String q=search.getText().toString().trim().toLowerCase();
        int reads=db.readCount();
        int pending=db.pending().size();
        // Example: 10 stored readings with 3 pending give 7 synced.
        int synced=reads-pending;
        stats.setText("المشتركين "+subs.size()+"  •  المدخلة "+reads+"  •  بانتظار المزامنة "+pending+"  •  المتزامنة "+synced);
        ArrayList<Subscriber> shown=new ArrayList<>(subs);
        // Subscribers without a saved reading come first, then the selected sort order
        Collections.sort(shown,(a,b)->{
            DB.Read ra=db.readingForSubscriber(a.id);
            DB.Read rb=db.readingForSubscriber(b.id);
            // When exactly one of the two has a reading, the one without it gets -1 and sorts
            // first; when both have one or both lack one, the sort mode decides.
            if((ra==null)!=(rb==null))return ra==null?-1:1;
            // The second label sorts numerically by subscriber id; the last fallback sorts by
            // name, ignoring case.
            if("رقم الاشتراك".equals(sortMode))return Integer.compare(a.id,b.id);
            if("رقم العداد".equals(sortMode))return safe(a.meter).compareToIgnoreCase(safe(b.meter));
            if("الطبلون / المحول".equals(sortMode))return safe(a.transformer).compareToIgnoreCase(safe(b.transformer));
            return safe(a.name).compareToIgnoreCase(safe(b.name));
        });
        for(Subscriber s:shown){
            String name=safe(s.name);
            String phone=safe(s.phone);
            String meter=safe(s.meter);
            String transformer=safe(s.transformer);
            DB.Read saved=db.readingForSubscriber(s.id);
            // Name, meter and transformer are matched without regard to case, while phone and id
            // are matched as typed; an empty query matches everyone.
            if(!q.isEmpty()&&!name.toLowerCase().contains(q)&&!phone.contains(q)&&!String.valueOf(s.id).contains(q)&&!meter.toLowerCase().contains(q)&&!transformer.toLowerCase().contains(q))continue;
            // The first two filters check only whether a reading exists; the sync filters also
            // hide subscribers with no reading.
            if("لم تُدخل القراءة".equals(filterMode)&&saved!=null)continue;
            if("تم إدخال القراءة".equals(filterMode)&&saved==null)continue;
            if("غير متزامنة".equals(filterMode)&&(saved==null||saved.synced!=0))continue;
            if("متزامنة".equals(filterMode)&&(saved==null||saved.synced!=1))continue;
            LinearLayout card=new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            // Card padding and the bottom margin are 14dp and 10dp converted to pixels.
            int p=(int)(14*getResources().getDisplayMetrics().density);
            card.setPadding(p,p,p,p);
            card.setBackgroundResource(R.drawable.card_bg);
            LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0,0,0,(int)(10*getResources().getDisplayMetrics().density));
            card.setLayoutParams(cardParams);
            TextView title=new TextView(this);
            title.setText("⚡ "+name+"   #"+s.id);
            title.setTextSize(17);
            title.setTextColor(Color.rgb(24,32,42));
            title.setTypeface(null,Typeface.BOLD);
            card.addView(title);
            TextView info=new TextView(this);
            // The transformer line is left out when that field is empty.
            String infoText="📱 "+phone+"    ◉ العداد: "+meter+(transformer.isEmpty()?"":"\n▦ الطبلون/المحول: "+transformer)+"\nالقراءة السابقة: "+formatNumber(s.previous);
            info.setText(infoText);
            info.setTextSize(14);
            info.setTextColor(Color.rgb(75,85,99));
            info.setPadding(0,7,0,7);
            card.addView(info);
            if(saved!=null){
                TextView savedText=new TextView(this);
                String status=saved.synced==1?"✓ تمت المزامنة":"● محفوظة محلياً - بانتظار المزامنة";
                savedText.setText("القراءة الحالية: "+formatNumber(saved.cur)+"    |    "+status);
                savedText.setTextSize(14);
                savedText.setTypeface(null,Typeface.BOLD);
                savedText.setTextColor(saved.synced==1?Color.rgb(22,101,52):Color.rgb(185,28,28));
                savedText.setPadding(0,6,0,8);
                card.addView(savedText);
            }
            LinearLayout row=new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            EditText input=new EditText(this);
            input.setHint("أدخل القراءة الحالية");
            input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setSingleLine(true);
            input.setBackgroundResource(R.drawable.input_bg);
            input.setPadding(12,4,12,4);
            // A saved reading is shown prefilled, so editing starts from the stored value.
            if(saved!=null){
                input.setText(formatNumber(saved.cur));
            }
            // Zero width with weight 1 lets the input take the row width the buttons leave.
            LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(0,(int)(48*getResources().getDisplayMetrics().density),1);
            ep.setMargins(0,0,8,0);
            row.addView(input,ep);
            Button save=new Button(this);
            save.setAllCaps(false);
            // Three states: no reading gives a save button, an unsynced reading gives edit plus
            // delete, and a synced reading disables both the input and the button.
            if(saved==null){
                save.setText("حفظ ✓");
            }else if(saved.synced==0){
                save.setText("تعديل ✎");
            }else{
                save.setText("تم ✓");
                save.setEnabled(false);
                input.setEnabled(false);
            }
            row.addView(save);
            // Each lambda captures this card's subscriber and input field and passes the previous
            // reading as the lower bound for validation.
            save.setOnClickListener(v->saveReading(s.id,s.previous,input));
            if(saved!=null&&saved.synced==0){
                Button delete=new Button(this);
                delete.setText("حذف ×");
                delete.setAllCaps(false);
                delete.setOnClickListener(v->deleteReading(s.id));
                row.addView(delete);
            }
            card.addView(row);
            list.addView(card);
        }
    }

    /**
     * Maps null to an empty string so the comparisons and contains checks never meet null.
     */
    String safe(String s){return s==null?"":s;}

    /**
     * Drops the fraction only when the value is whole: 150.0 shows as "150", 150.5 as "150.5".
     */
    String formatNumber(double n){
        if(n==Math.rint(n)){
            return String.valueOf((long)n);
        }
        return String.valueOf(n);
    }

    /**
     * Form-encodes with UTF-8, so a space becomes + and & becomes %26.
     */
    static String enc(String s)throws Exception{return URLEncoder.encode(s,"UTF-8");}

    /**
     * Form POST sent with no Authorization header.
     */
    static JSONObject post(String url,String body)throws Exception{return request(url,"POST",body,null);}

    static JSONObject postAuth(String url,String body,String token)throws Exception{return request(url,"POST",body,token);}

    /**
     * GET with an empty body; the token is sent as a Bearer header when non-empty.
     */
    static JSONObject get(String url,String token)throws Exception{return request(url,"GET","",token);}

    /**
     * Opens one connection, sends the optional form body, and parses the whole response as a
     * single JSON object, whatever the status code.
     */
    static JSONObject request(String u,String method,String body,String token)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();
        // Connect times out after 8 seconds and reads after 15; either timeout throws to the
        // caller.
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept","application/json");
        if(token!=null&&!token.isEmpty()){
            c.setRequestProperty("Authorization","Bearer "+token);
        }
        if("POST".equals(method)){
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            try(OutputStream os=c.getOutputStream()){
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream is;
        // Status 400 and above is read from the error stream, so a JSON error body still reaches
        // the caller's success and message checks.
        if(c.getResponseCode()<400){
            is=c.getInputStream();
        }else{
            is=c.getErrorStream();
        }
        // The error stream can be null when the server sends no body, which is reported as an
        // IOException.
        if(is==null){
            throw new IOException("استجابة السيرفر فارغة");
        }
        BufferedReader br=new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8));
        StringBuilder sb=new StringBuilder();
        String line;
        try{
            // Lines are joined without separators, which is harmless for JSON but drops the line
            // breaks.
            while((line=br.readLine())!=null){
                sb.append(line);
            }
        }finally{
            // Closing the reader and disconnecting in finally releases the connection even when
            // reading fails.
            br.close();
            c.disconnect();
        }
        // A body that is not a JSON object throws JSONException, which callers handle like a
        // network failure.
        return new JSONObject(sb.toString());
    }

    /**
     * Posts to the UI thread, so worker threads can call it directly.
     */
    void toast(final String s){runOnUiThread(()->Toast.makeText(MainActivity.this,s,Toast.LENGTH_LONG).show());}

    /**
     * Holds one subscriber row as loaded from the DB; previous is the earlier meter reading that
     * saveReading uses as the minimum for the current one.
     */
    static class Subscriber{
        int id;
        String name;
        String phone;
        String meter;
        String transformer;
        double previous;
        Subscriber(int i,String n,String p,String m,String t,double pr){
            id=i;
            name=n;
            phone=p;
            meter=m;
            transformer=t;
            previous=pr;
        }
    }
}
