/*
 * Fills a list with one row per phone number of a contact, showing the number and its type. For
 * numbers whose isJoy is false, it asks the server for a call rate and a flag image, and the flag
 * is fetched by a background task that writes into the row's ImageView. The call button posts to
 * the oncall endpoint while a blocking dialog is shown, and a successful reply opens one of two
 * outgoing-call screens. The chat button opens the chat screen only for Joy numbers. The dialog
 * field is shared between showProgressBar and the two Volley callbacks that dismiss it.
 */
package com.lanvazo.aviv.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ComposeChat;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.activity.OutgoingCallScreen;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewContactsAdapter extends BaseAdapter {
    private static final String TAG = ViewContactsAdapter.class.getCanonicalName();
    /**
     * The constructor stores the caller's list itself rather than a copy, and every row, click and
     * count is read from it by position.
     */
    private ArrayList<SubContact> contactDetails = new ArrayList<SubContact>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds only the most recently shown progress dialog, which is the one the oncall callbacks
     * dismiss.
     */
    private Dialog dialog;
    /**
     * Caches a row's child views in the row's tag, so a recycled row is rebound without another
     * findViewById pass.
     */
    static class ViewHolder {
        TextView tv_contactNumber;
        ImageView imv_countryFlag;
        TextView tv_numberType;
        TextView tv_callCost;
        Button bt_call;
        Button bt_chat;
        RelativeLayout button_rel;
    }

    public ViewContactsAdapter(Context context, ArrayList<SubContact> contactDetails) {
        super();
        this.context = context;
        this.contactDetails = contactDetails;
        // The inflater is taken once from the constructor's context and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contactDetails.size();
    }

    @Override
    public Object getItem(int i) {
        return contactDetails.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        try {
            ViewHolder holder;
            // A null view means the list has no row to recycle, so one is inflated and its holder
            // attached; otherwise the holder stored earlier is reused.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.lv_number_list, null);
                holder.tv_contactNumber = (TextView) view.findViewById(R.id.tv_contact_number);
                holder.imv_countryFlag = (ImageView) view.findViewById(R.id.imv_flag);
                holder.tv_numberType = (TextView) view.findViewById(R.id.tv_view_number_type);
                holder.tv_callCost = (TextView) view.findViewById(R.id.tv_call_rate);
                holder.bt_call = (Button) view.findViewById(R.id.bt_lv_call);
                holder.bt_chat = (Button) view.findViewById(R.id.bt_lv_chat);
                holder.button_rel = (RelativeLayout) view.findViewById(R.id.button_rel);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The raw number is both the displayed text and the key setCallCost tags the rate view
            // with, so late replies can be matched to the row.
            String contactNumber = contactDetails.get(position).getRawNumber();
            holder.tv_contactNumber.setText(contactNumber);
            holder.tv_numberType.setText(contactDetails.get(position).getNumberType());

            final boolean isjoy = contactDetails.get(position).isJoy();

            // Rows bound this way send a fresh rate request each time they are shown; Joy rows
            // hide the flag and rate and send nothing.
            if (!isjoy) {
                holder.imv_countryFlag.setVisibility(View.VISIBLE);
                holder.tv_callCost.setVisibility(View.VISIBLE);
                setCallCost(contactNumber, holder.imv_countryFlag, holder.tv_callCost);
            }else {
                holder.imv_countryFlag.setVisibility(View.GONE);
                holder.tv_callCost.setVisibility(View.GONE);
            }
            // Listeners are set on every bind so they capture this bind's position, not the one a
            // recycled row had before.
            holder.bt_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialled number is country code plus mobile number, not the displayed raw
                    // number; for example "44" and "7700900000" give "447700900000", which becomes
                    // receiver "+447700900000" below.
                    String number = contactDetails.get(position).getCountryCode()
                            + contactDetails.get(position).getMobileNumber();
                    GlobalVariable.dialer_phone_number = number;
                    String call_domain_str = CommonUtils.formCallUriGivenNumber(number);

                    String receiverNumber = number.startsWith("+")? number : "+" + number;
                    // makeCall only queues the request, and Volley delivers its callbacks on the
                    // main thread after this handler returns, so the dialog shown next already
                    // exists when a callback dismisses it.
                    makeCall(call_domain_str, receiverNumber);
                    showProgressBar();
                }
            });
            holder.bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read again at click time, so the row's current item decides whether chat is
                    // allowed.
                    boolean isjoy = contactDetails.get(position).isJoy();
                    Log.i(TAG, "Joy customer id and name is joy in adapter : "+isjoy);

                    if (isjoy) {
                        String number = contactDetails.get(position).getCountryCode() + contactDetails.get(position).getMobileNumber();
                        navigateToChatScreen(number);

                    } else {
                        Toast.makeText(AppController.getInstance(), "Chat with Joy customers only", Toast.LENGTH_LONG).show();
                    }
                }
            });

	        return view;
        } catch (Exception e) {
            e.printStackTrace();
	    }
      return null;
    }

    /**
     * The dialog has no title, a transparent background and cannot be cancelled by the user, so
     * only dismissProgressBar closes it.
     */
    private void showProgressBar() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(false);
		dialog.show();
    }

	private void dismissProgressBar() {
		// Guards against no dialog having been shown and against a dialog that was already closed.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

    /**
     * Picks the call path from CURRENT_SIP_STACK: value 1 places the call through the running
     * service and opens OutgoingCall only if that call starts; any other value opens
     * OutgoingCallScreen with the call URI. An empty image name adds no image extra.
     */
    private void makeCallUsingSip(String callReceivedBy, String call_uri, String image) {
        try {
            GlobalVariable.dialer_phone_number = callReceivedBy;

            if (GlobalVariable.CURRENT_SIP_STACK == 1) {
                // With no service instance, or when makeVoiceCall returns false, no screen opens
                // and nothing is shown to the user.
                if (VivaDService.m_vivaDService != null) {
                    if (VivaDService.m_vivaDService.makeVoiceCall(callReceivedBy)) {
                        Intent i = new Intent();
                        i.setClass(AppController.getInstance(), OutgoingCall.class);
                        if (!image.equals("")) {
                           i.putExtra("user_image", image);
                        }
                        // The activity is started from the application context rather than an
                        // activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getInstance().startActivity(i);
                    }
                }
            } else {
                Intent next_activity = new Intent(AppController.getInstance(), OutgoingCallScreen.class);
                next_activity.putExtra("Mobile_Number", call_uri);
                if (!image.equals("")) {
                    next_activity.putExtra("user_image", image);
                }
                next_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppController.getInstance().startActivity(next_activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the caller's own number, the receiver number and the bandwidth pair as a JSON body;
     * the reply decides between placing the call and showing the server's message.
     */
    private void makeCall(final String call_domain_str, final String receiverNumber) {
        try {
        	String [] band_width = CommonUtils.getBandwidth();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("callerNumber", CommonUtils.getMyMobileNumber(AppController.getInstance()));
            params.put("receiverNumber", receiverNumber);
            // getBandwidth must return at least two entries, value first and type second.
            params.put("bandWidth", band_width[0]);
            params.put("bandWidthType", band_width[1]);

            Log.i(TAG, "Caller number to and receiver number " +CommonUtils.getMyMobileNumber(AppController.getInstance()) + " Receiver : "+ receiverNumber);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://ws.callservice.example/customer/oncall",  new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
	                            dismissProgressBar();
                                Log.d("response", "" + response);
                                String callStatus = response.getString("status");
                                Integer.parseInt(response.getString("code"));

                                // Status arrives as text and only the exact string "true" counts
                                // as success.
                                if(callStatus.equals("true")) {
                                    String imageName = "";
                                    String image_status = response.getString("isProfilePicUploaded");
                                    // The callee identity used for the call comes from the server
                                    // reply, not from the locally built receiver number.
                                    String callReceivedBy = response.getString("callReceivedBy");

                                    // The profile image name is read only when
                                    // isProfilePicUploaded is "true"; otherwise an empty name is
                                    // passed on and no image extra is added.
                                    if (image_status != null && image_status.equals("true")) {
                                        imageName = response.getString("_250x250");
                                    }
                                    makeCallUsingSip(callReceivedBy, call_domain_str, imageName);

                                } else {
                                    // On a refused call, the server's own response text is what
                                    // the user sees.
                                    String message = response.getString("response");

                                    try {
                                        Toast.makeText(AppController.getInstance(), message, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
	                    dismissProgressBar();
                        // Every network or HTTP error gets the same generic server-error text,
                        // after the dialog is closed.
                        String message = context.getResources().getString(R.string.server_error);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        VolleyLog.e("Error: ", error.getMessage());
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Both requests send this header, declaring a UTF-8 JSON body.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void navigateToChatScreen(String remote_party) {
        try {
            Intent intent = new Intent();
            intent.setClass(AppController.getInstance(), ComposeChat.class);
            intent.putExtra("remotePartyNumber", remote_party);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppController.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCallCost(final String remoteParty, final ImageView imageView, final TextView callRate) {
	    try {
            // The row keeps the number it shows, so a reply for a number that a recycled row no
            // longer shows is dropped.
            callRate.setTag(remoteParty);
            // Keeps only digits and plus signs for the URL path; for example "+1 (555) 010-0000"
            // becomes "+15550100000".
            String rawNumber = remoteParty.replaceAll("[^\\d+]","");
            HashMap<String, String> params = new HashMap<String, String>();
            String callCostUrl = "https://ws.callservice.example/customer/details/" + rawNumber;

            // A GET whose body is an empty JSON object; the number travels only in the URL path.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, callCostUrl,  new JSONObject(params),
		            new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
				            Log.i(TAG, "Response for the getting call cost and flag is " + response);
				            if (!remoteParty.equals(callRate.getTag())) {
					            return;
				            }

				            try {
                                String status = response.getString("status");

                                // A "false" status runs the task with an empty path, which
                                // downloads nothing and clears the flag image; the rate text is
                                // left as it was.
                                if (status.equalsIgnoreCase("false")) {
                                    new ImageDownloaderTask(imageView).execute("");
                                } else {
                                    // A missing rate or currency field is caught here, so the flag
                                    // is still looked up afterwards.
                                    try {
                                        String callCost = response.getString("callrate");
                                        String callCurreny = response.getString("currency");
                                        callRate.setText(callCost+" "+callCurreny);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String imageUrl = response.getString("flagUrl");
                                    // The flag is skipped when the field holds the text "null",
                                    // which is what org.json returns for a JSON null read with
                                    // getString.
                                    if (null != imageUrl && !imageUrl.equalsIgnoreCase("null")) {
                                        new ImageDownloaderTask(imageView).execute(imageUrl);
                                    }
                                }

				            } catch (Exception e) {
					            e.printStackTrace();
				            }
			            }
		            }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
			            // A failed rate request is only logged; the row keeps whatever rate and
			            // flag it showed.
			            VolleyLog.e("Error: ", error.getMessage());
		            }
	            }) {
	            /**
	             * Passing some request headers
	             * */
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
		            HashMap<String, String> headers = new HashMap<String, String>();
		            headers.put("Content-Type", "application/json; charset=utf-8");
		            return headers;
	            }

            };
	        AppController.getInstance().addToRequestQueue(req);
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure while building or queuing the request clears the flag image through an
            // empty-path task.
            new ImageDownloaderTask(imageView).execute("");
        }
    }

    /**
     * Blocking fetch that must run off the main thread, as it does from doInBackground. It returns
     * null for any status other than 200, for a body BitmapFactory cannot decode, or when an
     * exception is caught, and the connection is closed in the finally block.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            urlConnection.disconnect();
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }


    /**
     * Downloads one flag and sets it on a single ImageView; the weak reference lets a view that
     * has left the screen be collected while the download runs.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                String path = params[0];
                // An empty path means clear the image: no download is made, null is returned, and
                // onPostExecute removes the drawable.
                if (!path.equals("")) {
                    bitmap = downloadBitmap(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task still runs this clean-up, treating its result as missing so the
            // view is cleared rather than updated.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // Any null result, whether from an error, an empty path or cancellation,
                        // blanks the flag instead of leaving a stale image.
                        imageView.setImageDrawable(null);
                    }
                }
            }
        }
    }


}
