/*
 * Drives the home screen of a recharge app: it builds a wallet card, a grid of payment services, a
 * menu grid that depends on the user type, and an image slider, all from values held in the
 * "MyPrefs" shared preferences. onCreateView reads the cached values, wires every tap to its
 * screen, and then calls loadProfile, which sends the saved username and password to the server's
 * login.aspx page. On a "Success" reply, parseLoginResponse writes the returned profile, balances
 * and settings back to the same preferences and rebuilds the services. The callback then refreshes
 * the text views, and loadSliders rebuilds the slider from the stored reply. The sync icon and
 * progress bar in the activity toolbar are swapped around each refresh, and a Timer advances the
 * slider until the fragment is destroyed.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.vmarecharge.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HomeFragment extends Fragment
{
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * dotCount holds how many page dots loadSliders last created and bounds the loop in the page
     * listener; sliderImageCount is set to the number of slider elements found on each parse.
     */
    private int dotCount = 0, sliderImageCount = -1;
    private ImageView[] dotViews;
    /**
     * Images shown by the slider; AutoSlideTask wraps when the current page reaches
     * sliderImages.length - 1, so the array is replaced together with the pager adapter, as
     * loadSliders does.
     */
    String[] sliderImages = new String[1];
    /**
     * Shared by every method here: all cached profile fields and flags are read from and written
     * to this one preferences file.
     */
    SharedPreferences prefs;
    ImageView whatsappIcon;
    LinearLayout serviceLayout, addMoneyLayout, sendMoneyLayout, passbookLayout, profileLayout, profileNotificationLayout, notificationLayout;
    /**
     * rWalletText and uWalletText live in the fragment layout, while nameText and emailText belong
     * to the navigation drawer header and earnAmountText to the activity toolbar, so this fragment
     * writes into views owned by its host activity.
     */
    TextView rWalletText, uWalletText, newsText, nameText, emailText, earnAmountText;
    NavigationView navigationView;
    View navHeaderView, rootView;
    ImageView syncIcon;
    ProgressBar syncProgress;
    CardView walletCard;
    ViewPager sliderPager;
    LinearLayout sliderDots;
    /**
     * menuTitles and menuIcons are parallel: entry i of each forms one menu tile, so both arrays
     * must keep the same length and order.
     */
    String[] menuTitles;
    int[] menuIcons;
    MenuAdapter menuAdapter;
    GridView menuGrid;
    RecyclerView serviceRecycler;
    /**
     * serviceItems is the list shown in the service grid; overflowServices holds the items that do
     * not fit on it, or a full copy of serviceItems when everything fits.
     */
    ArrayList<ServiceItem> serviceItems, overflowServices;
    private ServiceAdapter serviceAdapter;
    /**
     * Drives AutoSlideTask; it is replaced on every slider rebuild and cancelled in onDestroy, so
     * at most one schedule from this fragment runs.
     */
    private Timer timer;
    @Override
    public void onResume()
    {
        // Refreshes the profile from the server every time the fragment returns to the foreground,
        // in addition to the request made at the end of onCreateView.
        loadProfile();
        super.onResume();
    }
    @Override
    public void onStart()
    {
        // Runs after onCreateView, so nameText and emailText are already bound; the drawer header
        // shows the cached name and email before any server reply arrives.
        nameText.setText(prefs.getString("Name", null));
        emailText.setText(prefs.getString("Email", null));
        super.onStart();
    }
    @Override
    public void onDestroy()
    {
        // Stops the slider schedule; without this the Timer thread would keep firing AutoSlideTask
        // after the fragment is gone.
        if(timer != null)
            timer.cancel();
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // Must come before anything below, because almost every later step reads stored values
        // such as Usertype, Balance and news.
        prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        AppSetup.init();
        sliderPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        sliderDots = (LinearLayout) rootView.findViewById(R.id.SliderDots);
        walletCard = (CardView) rootView.findViewById(R.id.cv_wallet);
        addMoneyLayout = (LinearLayout) rootView.findViewById(R.id.add_money);
        sendMoneyLayout = (LinearLayout) rootView.findViewById(R.id.send_money);
        serviceLayout = (LinearLayout) rootView.findViewById(R.id.ll_service);
        profileLayout = (LinearLayout) rootView.findViewById(R.id.ll_bt_profile);
        profileNotificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_notification);
        whatsappIcon = (ImageView) rootView.findViewById(R.id.iv_whatsapp);
        // The toolbar and the navigation view are looked up on the activity, not on rootView,
        // because they belong to the host layout.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        earnAmountText = (TextView) toolbar.findViewById(R.id.tvEarnAmount);


        notificationLayout = (LinearLayout) rootView.findViewById(R.id.Notification);
        passbookLayout = (LinearLayout) rootView.findViewById(R.id.Passbook);
        // Shows the cached balance at once; parseLoginResponse overwrites it with the fresh value
        // after a successful reply.
        earnAmountText.setText(prefs.getString("Balance", null));
        syncIcon = (ImageView) toolbar.findViewById(R.id.img_syncH);
        syncProgress = (ProgressBar) toolbar.findViewById(R.id.progressBarH);
        // The spinner is shown because loadProfile starts at the end of this method; the finally
        // block in parseLoginResponse, or onFailure, swaps it back to the sync icon.
        syncProgress.setVisibility(View.VISIBLE);
        syncIcon.setVisibility(View.GONE);
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        // Header index 0 is the drawer's first header view; the name and email views are looked up
        // inside it.
        navHeaderView = navigationView.getHeaderView(0);
        nameText = (TextView) navHeaderView.findViewById(R.id.tvName);
        emailText = (TextView) navHeaderView.findViewById(R.id.tvSubtitle);
        rWalletText = (TextView) rootView.findViewById(R.id.rWallet);
        uWalletText = (TextView) rootView.findViewById(R.id.uWallet);
        newsText = (TextView) rootView.findViewById(R.id.tvNews);
        // Applies the stored news colour, a string that Color.parseColor accepts such as
        // "#FF0000", unless the stored value is empty.
        if(!"".equalsIgnoreCase(prefs.getString("color", null)))
            newsText.setTextColor(Color.parseColor(prefs.getString("color", null)));
        newsText.setText(prefs.getString("news", null));
        // Selecting the TextView starts marquee scrolling when its layout gives it marquee
        // ellipsizing; loadProfile selects it again after replacing the text.
        newsText.setSelected(true);
        // AppUtils.shouldHideWallet decides whether the wallet card is shown; parseLoginResponse
        // repeats the same check after each successful refresh.
        if (AppUtils.shouldHideWallet(getActivity()))
        {
            walletCard.setVisibility(View.GONE);
        }
        else
        {
            walletCard.setVisibility(View.VISIBLE);
        }
        // Builds the service grid from the cached Usertype and AcceptPayment values;
        // parseLoginResponse rebuilds it after every successful login reply.
        setupServices();
        // The User2 type gets a reduced home screen: these sections are hidden here, setupServices
        // keeps only the first few services, and the menu below has its own shorter list.
        if(prefs.getString("Usertype", null).equals("User2"))
        {
            serviceLayout.setVisibility(View.GONE);
            addMoneyLayout.setVisibility(View.GONE);
            sendMoneyLayout.setVisibility(View.GONE);
            passbookLayout.setVisibility(View.GONE);
            notificationLayout.setVisibility(View.GONE);
        }
        whatsappIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
                    // Opened as an ACTION_VIEW link made of the wa.me root followed by the stored
                    // whatsapp number; any exception, such as no app being able to handle the
                    // link, ends in a short toast rather than a crash.
                    String whatsAppRoot = "https://wa.me/";
                    String number = "" + prefs.getString("whatsapp", null);
                    String uri = whatsAppRoot + number;
                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                    whatsappIntent.setData(Uri.parse(uri));
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "WhatsApp cannot be opened", Toast.LENGTH_SHORT).show();
                }
            }
        });
        addMoneyLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Add money opens only when the stored EnableGateway2 value is "yes", in any
                // letter case; a User2 account with the gateway enabled gets neither the screen
                // nor a toast.
                if("yes".equalsIgnoreCase(prefs.getString("EnableGateway2", null)))
                {
                    if(!prefs.getString("Usertype", null).equals("User2"))
                    {
                        Intent picture_intent = new Intent(getActivity(), Addmoney.class);
                        startActivity(picture_intent);
                    }
                }
                else
                    Toast.makeText(getContext(), "Service Not Available", Toast.LENGTH_SHORT).show();

            }
        });
        sendMoneyLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent picture_intent = new Intent(getActivity(), SendMoney.class);
                startActivity(picture_intent);
            }
        });
        notificationLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), Notification.class);
                startActivity(intent);
            }
        });
        passbookLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), AccountReport.class);
                startActivity(intent);
            }
        });
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(getContext(), EditProfile.class));
            }
        });
        profileNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(getContext(), Notification.class));
            }
        });

        // Manual refresh: the spinner replaces the icon, then loadProfile runs after a one-second
        // delay on a Handler bound to the main thread, where this click runs.
        syncIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                syncProgress.setVisibility(View.VISIBLE);
                syncIcon.setVisibility(View.GONE);
                final Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        loadProfile();
                    }
                };
                handler.postDelayed(r, 1000);

            }
        });
        // Chooses the menu for the stored Usertype; each type has its own title list, and the icon
        // array beside it must match it entry for entry. For example, Distributor has 13 titles
        // and 13 icons.
        if (prefs.getString("Usertype", null).equals("Distributor"))
        {
            menuTitles = new String[]{"Daily Report", "Comm. Settings", "Add Users", "Credit & Debit", "Retailer List", "Commission", "Bank Details", "Recharge History", "Complain List", "Search Transaction", "Downline Transactions", "Payment Request", "User Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport, R.drawable.comm, R.drawable.adduser, R.drawable.credit, R.drawable.dislist, R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans, R.drawable.complain, R.drawable.ic_search_transaction_new, R.drawable.downline, R.drawable.paymentreq, R.drawable.userpaymentreq};
        }
        else if (prefs.getString("Usertype", null).equals("Super Distributor"))
        {
            menuTitles = new String[]{"Daily Report", "Comm. Settings", "Add Users", "Credit & Debit", "Distributor List", "Retailer List", "Commission", "Bank Details", "Recharge History", "Complain List", "Search Transaction", "Downline Transactions", "Payment Request", "User Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport, R.drawable.comm, R.drawable.adduser, R.drawable.credit, R.drawable.dislist, R.drawable.dislist, R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans, R.drawable.complain, R.drawable.ic_search_transaction_new, R.drawable.downline, R.drawable.paymentreq, R.drawable.userpaymentreq};
        }
        else if (prefs.getString("Usertype", null).equals("Administrator"))
        {
            menuTitles = new String[]{"Daily Report", "Add Users", "Credit & Debit", "Distributor List", "Retailer List", "Commission", "Bank Details", "Recharge History", "Complain List", "Search Transaction", "Downline Transactions", "Payment Request", "User Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport, R.drawable.adduser, R.drawable.credit, R.drawable.dislist, R.drawable.dislist, R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans, R.drawable.complain, R.drawable.ic_search_transaction_new, R.drawable.downline, R.drawable.paymentreq, R.drawable.userpaymentreq};
        }
        else if (prefs.getString("Usertype", null).equals("Super Admin"))
        {
            menuTitles = new String[]{"Daily Report", "Add Users", "Credit & Debit", "Distributor List", "Retailer List", "Commission", "Bank Details", "Recharge History", "Complain List", "DMR History", "DMT Slab Details", "Search Transaction", "Downline Transactions", "Payment Request", "User Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport, R.drawable.adduser, R.drawable.credit, R.drawable.dislist, R.drawable.dislist, R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans, R.drawable.complain, R.drawable.dmrtrans, R.drawable.comm, R.drawable.ic_search_transaction_new, R.drawable.downline, R.drawable.paymentreq, R.drawable.userpaymentreq};
        }
        else if (prefs.getString("Usertype", null).equals("Retailer") || prefs.getString("Usertype", null).equals("User") || prefs.getString("Usertype", null).equals("API User") || prefs.getString("Usertype", null).equals("Member"))
        {
            menuTitles = new String[]{"Daily Report", "Commission", "Bank Details", "Recharge History", "Complain List", "Search Transaction", "Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport,  R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans, R.drawable.complain, R.drawable.ic_search_transaction_new, R.drawable.paymentreq};
        }
        else if (prefs.getString("Usertype", null).equals("User2"))
        {
            menuTitles = new String[]{"Daily Report", "Commission", "Bank Details", "Recharge History",  "Search Transaction", "Payment Request"};
            menuIcons = new int[]{R.drawable.dailyreport, R.drawable.comm, R.drawable.bankdetails, R.drawable.rechargetrans,  R.drawable.ic_search_transaction_new, R.drawable.paymentreq};
        }
        // MenuAdapter receives the arrays chosen above; the grid position passed to the click
        // listener is an index into the same menuTitles array.
        menuAdapter = new MenuAdapter(getActivity(), menuTitles, menuIcons);
        menuGrid = (GridView) rootView.findViewById(R.id.grid_view_image_text1);
        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id)
            {
                // Dispatch goes by title text, not by position, so a title renamed in the arrays
                // above must be renamed here too; a title with no branch does nothing when tapped.
                if (menuTitles[i].equals("Recharge History"))
                {
                    startActivity(new Intent(getActivity(), Rechargehistory.class));
                }
                else if (menuTitles[i].equals("Search Transaction"))
                {
                    startActivity(new Intent(getActivity(), SearchTransaction.class));
                }
                else if (menuTitles[i].equals("DMR History"))
                {
                    startActivity(new Intent(getActivity(), Dmrhistory.class));
                }
                                else if (menuTitles[i].equals("DMT Slab Details"))
                {
                    startActivity(new Intent(getActivity(), ActivityDmtSlabDetails.class));
                }
                
                                else if (menuTitles[i].equals("Comm. Settings"))
                {
                    // Comm. Settings opens a two-option dialog instead of going straight to a
                    // screen.
                    showCommDialog();
                }
                else if (menuTitles[i].equals("Add Users"))
                {
                    startActivity(new Intent(getActivity(), Adduser.class));
                }
                else if (menuTitles[i].equals("Daily Report"))
                {
                    Intent intent = new Intent(getActivity(), Acstmt.class);
                    // Launched with request code 2000, as are the other report and list screens
                    // below.
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Account Report"))
                {
                    Intent intent = new Intent(getActivity(), AccountReport.class);
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Credit & Debit"))
                {
                    startActivity(new Intent(getActivity(), CreditBalance.class));
                }
                else if (menuTitles[i].equals("Commission"))
                {
                    startActivity(new Intent(getActivity(), Comm.class));
                }
                else if (menuTitles[i].equals("DMT Slab Details"))
                {
                    startActivity(new Intent(getActivity(), ActivityDmtSlabDetails.class));
                }
                else if (menuTitles[i].equals("Complain List"))
                {
                    startActivity(new Intent(getActivity(), ComplainHistory.class));
                }
                else if (menuTitles[i].equals("Payment Request"))
                {
                    Intent intent = new Intent(getActivity(), Paymentreq.class);
                    // Payment Request and Bank Details both pass a "rechargetype" extra of "DTH"
                    // to the screen they open.
                    intent.putExtra("rechargetype", "DTH");
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Bank Details"))
                {
                    Intent intent = new Intent(getActivity(), Bankdetails.class);
                    intent.putExtra("rechargetype", "DTH");
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Retailer List"))
                {
                    Intent intent = new Intent(getActivity(), RetailerList.class);
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Distributor List"))
                {
                    Intent intent = new Intent(getActivity(), DistributorList.class);
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("Downline Transactions"))
                {
                    Intent intent = new Intent(getActivity(), DownlineReport.class);
                    startActivityForResult(intent, 2000);
                }
                else if (menuTitles[i].equals("User Payment Request"))
                {
                    Intent intent = new Intent(getActivity(), UserPaymentRequest.class);
                    startActivityForResult(intent, 2000);
                }
            }
        });
        // Starts the first server refresh only after every view it updates has been bound above.
        loadProfile();
        return rootView;
    }
    private void showCommDialog()
    {
        // The dialog layout is inflated against the activity content view with attachToRoot false,
        // so it gets layout parameters for that parent without being added to it; the AlertDialog
        // then hosts it.
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final View view = LayoutInflater.from(getActivity()).inflate(com.vmarecharge.app.R.layout.comm_setting_dialog, viewGroup, false);
        LinearLayout ll_Create_Package = view.findViewById(R.id.ll_Create_Package);
        LinearLayout ll_Set_Commission = view.findViewById(R.id.ll_Set_Commission);
        ImageView dialog_close = view.findViewById(R.id.dialog_close);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.vmarecharge.app.R.style.NewDialog);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        // The dialog object is captured by the three listeners below so that each option can close
        // it.
        alertDialog.show();
        dialog_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });

        ll_Create_Package.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each option starts its screen and then dismisses the dialog, so the dialog is
                // not still showing when the user comes back.
                startActivity(new Intent(getActivity(), ActivityCreateCommPackage.class));

                alertDialog.dismiss();
            }
        });
        ll_Set_Commission.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Chooses the commission screen by the stored Usertype: Administrator opens
                // ActivitySetCommAdmin, and every other type opens ActivitySetComm.
                if(prefs.getString("Usertype", null).equals("Administrator"))
                    startActivity(new Intent(getActivity(), ActivitySetCommAdmin.class));
                else
                    startActivity(new Intent(getActivity(), ActivitySetComm.class));

                alertDialog.dismiss();
            }
        });
    }

    /**
     * Builds the service tiles in a four-column grid. The full list is assembled in display order,
     * then cut to twelve tiles when it is longer, and the remainder goes to the adapter
     * separately.
     */
    private void setupServices() {
        serviceRecycler = rootView.findViewById(R.id.rvService);
        GridLayoutManager layoutManager2 = new GridLayoutManager(getActivity(), 4);
        serviceRecycler.setLayoutManager(layoutManager2);
        ServiceItem itemService;
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so it
        // can skip a relayout when items change.
        serviceRecycler.setHasFixedSize(true);
        serviceItems = new ArrayList<>();

        // Accept Payment is offered only when the stored AcceptPayment value is "yes", in any
        // letter case, and it then always comes first.
        if("yes".equalsIgnoreCase(prefs.getString("AcceptPayment", null)))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Accept Payment");
            itemService.setIconRes(R.drawable.scantopay);
            serviceItems.add(itemService);
        }
        // Prepaid and DTH are the only tiles every user type gets.
        itemService = new ServiceItem();
        itemService.setTitle("Prepaid");
        itemService.setIconRes(R.drawable.prepaid);
        serviceItems.add(itemService);

        itemService = new ServiceItem();
        itemService.setTitle("DTH");
        itemService.setIconRes(R.drawable.dth);
        serviceItems.add(itemService);

        // Each tile from here on is skipped for User2, so a User2 account ends with two or three
        // services and never reaches the overflow split. Other types get 21 services, or 22 with
        // Accept Payment.
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Postpaid");
            itemService.setIconRes(R.drawable.postpaid);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Data Card");
            itemService.setIconRes(R.drawable.datacard);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("DTH Connection");
            itemService.setIconRes(R.drawable.dthconn);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Electricity");
            itemService.setIconRes(R.drawable.electricity);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("FASTag");
            itemService.setIconRes(R.drawable.fastag);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Landline");
            itemService.setIconRes(R.drawable.landline2);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Broadband");
            itemService.setIconRes(R.drawable.ic_broadband_new);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Piped Gas");
            itemService.setIconRes(R.drawable.ic_piped_gas_new);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Book A Cylinder");
            itemService.setIconRes(R.drawable.gas);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("LIC/Insurance");
            itemService.setIconRes(R.drawable.lic);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Water");
            itemService.setIconRes(R.drawable.ic_water_png);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Loan Repayment");
            itemService.setIconRes(R.drawable.ic_loan_repayment_new);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Credit Card");
            itemService.setIconRes(R.drawable.ic_credit_card_new);
            serviceItems.add(itemService);
        }


        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Google Play");
            itemService.setIconRes(R.drawable.ic_google_play);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Cable TV");
            itemService.setIconRes(R.drawable.ic_cable_tv);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Education Fees");
            itemService.setIconRes(R.drawable.ic_education_fees);
            serviceItems.add(itemService);
        }

        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Municipal Tax");
            itemService.setIconRes(R.drawable.ic_tax_new);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Pan Card");
            itemService.setIconRes(R.drawable.pancard);
            serviceItems.add(itemService);
        }
        if(!prefs.getString("Usertype", null).equals("User2"))
        {
            itemService = new ServiceItem();
            itemService.setTitle("Bus");
            itemService.setIconRes(R.drawable.bus);
            serviceItems.add(itemService);
        }
        // More than 12 services: show the first 11 plus a "More" tile, the rest go to the overflow list
        if(serviceItems.size() > 12)
        {
            // service3 drops the first 11 items and keeps the rest. With 21 services, the grid
            // gets Prepaid through Book A Cylinder plus More, making 12 tiles, and the overflow
            // gets the 10 from LIC/Insurance to Bus. With Accept Payment at the front, the grid
            // ends at Piped Gas and the overflow holds 11.
            ArrayList<ServiceItem> service3 = new ArrayList<>(serviceItems);
            for(int i=0;i<11;i++)
                service3.remove(0);
            // overflowServices holds the full copy only long enough for the first 11 items to be
            // read from it; it is replaced by service3 at the end of this branch.
            overflowServices = new ArrayList<>(serviceItems);
            serviceItems = new ArrayList<>();
            for(int i=0;i<11;i++)
                serviceItems.add(overflowServices.get(i));
            // The More tile is a plain ServiceItem with its own title and icon, and it takes the
            // twelfth grid slot.
            itemService = new ServiceItem();
            itemService.setTitle("More");
            itemService.setIconRes(R.drawable.ic_baseline_add_24);
            serviceItems.add(itemService);
            overflowServices = new ArrayList<>(service3);
        }
        else
        {
            // When everything fits, the adapter gets the same items twice: once as the visible
            // list and once as overflowServices.
            overflowServices = new ArrayList<>(serviceItems);
        }
        // The adapter is also given this fragment; each run of setupServices installs a new
        // adapter in place of the old one.
        serviceAdapter = new ServiceAdapter(getActivity(), serviceItems,overflowServices, this);
        serviceRecycler.setAdapter(serviceAdapter);
    }

    /**
     * Rebuilds the slider from the stored "images" value, which parseLoginResponse fills with the
     * whole login reply, so every "slider" element in that reply becomes one page.
     */
    private void loadSliders()
    {
        try{
            XmlParser parser = new XmlParser();
            Document doc = parser.parse(prefs.getString("images", null));

            NodeList nl = doc.getElementsByTagName("slider");
            // Sizes the array and records the count in one step; zero slider elements gives an
            // empty array, and the slider is hidden below.
            sliderImages = new String[sliderImageCount = nl.getLength()];
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                // Each page's source is the text of the slider element's sliderimage child, kept
                // in document order.
                String image = parser.getChildValue(e, "sliderimage");
                sliderImages[i] = image;
            }
            System.out.println("slidercount: "+sliderImageCount);
            if(sliderImageCount > 0)
            {
                sliderPager.setVisibility(View.VISIBLE);
                sliderDots.setVisibility(View.VISIBLE);
                // loadSliders runs after every successful refresh, so the old dots are removed
                // before a new set is added; otherwise the row would grow by one set on each
                // refresh.
                if(sliderDots.getChildCount() > 0)
                    sliderDots.removeAllViews();

                SliderAdapter viewPagerAdapter = new SliderAdapter(getActivity(), sliderImages);
                sliderPager.setAdapter(viewPagerAdapter);
                // One dot per page; onPageSelected loops over dotCount, so dotCount must equal the
                // page count.
                dotViews = new ImageView[dotCount = nl.getLength()];
                for (int i = 0; i < dotCount; i++)
                {
                    dotViews[i] = new ImageView(getActivity());
                    dotViews[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.non_active_dot));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // setMargins takes pixels, so each dot gets 8 px on both sides whatever the
                    // screen density.
                    params.setMargins(8, 0, 8, 0);

                    sliderDots.addView(dotViews[i], params);
                }
                // Marks the first page, which the pager shows after a new adapter is set, as the
                // active one.
                dotViews[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));
                sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        // Resets every dot and then highlights the selected position; for example,
                        // selecting page 2 of 3 leaves dots 0 and 1 inactive and dot 2 active.
                        for (int i = 0; i < dotCount; i++)
                            dotViews[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.non_active_dot));
                        dotViews[position].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Cancelling the previous Timer before scheduling keeps a single auto-advance
                // schedule; the first advance comes 8 seconds after the rebuild, then one every 12
                // seconds.
                if(timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.scheduleAtFixedRate(new AutoSlideTask(), 8000, 12000);
            }
            else
            {
                // With no slider images, both the pager and its dot row are removed from the
                // layout.
                sliderPager.setVisibility(View.GONE);
                sliderDots.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the login URL from the base URL and the saved Username and Password, each URL-encoded
     * as UTF-8, and hands it to FetchTask with a callback whose onResponse passes the reply text
     * to parseLoginResponse.
     */
    private void loadProfile()
    {
        try
        {
            String FEED_URL = AppUtils.getBaseUrl(getContext()) + "login.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")+"&Password="+URLEncoder.encode(prefs.getString("Password", null), "UTF-8");
            new FetchTask(getActivity(), FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData)
                {
                    // parseLoginResponse both stores the reply and restores the sync icon, so this
                    // branch only updates the views from the freshly saved preferences.
                    int i = parseLoginResponse(responseData);
                    if(i == 1)
                    {
                        nameText.setText(prefs.getString("Name", null));
                        if(!"".equalsIgnoreCase(prefs.getString("color", null)))
                            newsText.setTextColor(Color.parseColor(prefs.getString("color", null)));
                        newsText.setText(prefs.getString("news", null));
                        // Both wallet balances are shown as stored strings after the rupee sign
                        // and a space; for example, a Balance of "250.00" shows as "₹ 250.00".
                        rWalletText.setText("\u20B9 "+prefs.getString("Balance", null));
                        uWalletText.setText("\u20B9 "+prefs.getString("Balance2", null));
                        emailText.setText(prefs.getString("Email", null));
                        // An empty email hides its drawer line instead of leaving a blank row.
                        if(prefs.getString("Email", null).equalsIgnoreCase(""))
                            emailText.setVisibility(View.GONE);
                        else
                            emailText.setVisibility(View.VISIBLE);

                        newsText.setSelected(true);

                        // Called only after a successful parse, because the slider reads the
                        // "images" value that parseLoginResponse has just committed.
                        loadSliders();
                    }
                    else if(i == 0)
                    {
                        // Result 0 means the reply could not be read; result 2 needs nothing here
                        // because parseLoginResponse has already cleared the preferences and
                        // started the login screen.
                        Toast.makeText(getActivity(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure()
                {
                    // A failed request gets the same icon restore as the finally block in
                    // parseLoginResponse, so the spinner is replaced on this path too.
                    syncProgress.setVisibility(View.GONE);
                    syncIcon.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }
        catch (Exception ex)
        {
            // If building the URL or starting the task throws, the error is only printed.
            ex.printStackTrace();
        }
    }
    // 1: the profile is saved; 2: the server refused the saved login and it is logged out; 0: the answer could not be read
    private int parseLoginResponse(String result)
    {
        try{
            System.out.println(result);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // result.getBytes() uses the platform default charset; the whole reply is parsed as
            // one XML document, and its first "data" element carries the fields.
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            doc.getDocumentElement().normalize();
            NodeList listOfPersons = doc.getElementsByTagName("data");
            if( listOfPersons.getLength() > 0 )
            {
                org.w3c.dom.Node firstPersonNode = listOfPersons.item(0);
                Element firstPersonElement = (Element)firstPersonNode;
                // Only an exact, case-sensitive "Success" status stores the profile; any other
                // status inside a data element logs the user out.
                String strstatus = getTagValue("status", firstPersonElement);
                String strmessage = getTagValue("message", firstPersonElement);
                if(strstatus.equals("Success"))
                {
                    String strbalance = getTagValue("balance", firstPersonElement);
                    String strbalance2 = getTagValue("balance2", firstPersonElement);
                    String strusertype = getTagValue("usertype", firstPersonElement);
                    String email = getTagValue("email", firstPersonElement);
                    String strname = getTagValue("name", firstPersonElement);
                    String fail = getTagValue("f", firstPersonElement);
                    String success = getTagValue("s", firstPersonElement);
                    String pending = getTagValue("p", firstPersonElement);
                    String refund = getTagValue("r", firstPersonElement);
                    String color = getTagValue("color", firstPersonElement);
                    String news = getTagValue("news", firstPersonElement);
                    // The whole reply, not a single tag, is stored as "images" so that loadSliders
                    // can later find every slider element in it.
                    String images = result;
                    String minret = getTagValue("MinRet", firstPersonElement);
                    String maxret = getTagValue("MaxRet", firstPersonElement);
                    String mindist = getTagValue("MinDist", firstPersonElement);
                    String maxdist = getTagValue("MaxDist", firstPersonElement);
                    String minsd = getTagValue("MinSd", firstPersonElement);
                    String maxsd = getTagValue("MaxSd", firstPersonElement);
                    String minapi = getTagValue("MinAPIUser", firstPersonElement);
                    String maxapi = getTagValue("MaxAPIUser", firstPersonElement);
                    String minuser = getTagValue("MinUser", firstPersonElement);
                    String maxuser = getTagValue("MaxUser", firstPersonElement);
                    String PINStatus = getTagValue("PINStatus", firstPersonElement);
                    String enablegateway = getTagValue("EnableGateway", firstPersonElement);
                    String EnableGateway2 = getTagValue("EnableGateway2", firstPersonElement);

                    String amobile = getTagValue("amobile", firstPersonElement);
                    String aaddress = getTagValue("aaddress", firstPersonElement);
                    String aemail = getTagValue("aemail", firstPersonElement);
                    String mobile = getTagValue("mobile", firstPersonElement);
                    String whatsapp = getTagValue("whatsapp", firstPersonElement);
                    // getTagValue returns an empty string for an empty tag, so empty values
                    // overwrite whatever was stored before.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fail", fail);
                    editor.putString("success", success);
                    editor.putString("pending", pending);
                    editor.putString("refund", refund);
                    editor.putString("color", color);
                    editor.putString("news", news);
                    editor.putString("images", images);
                    editor.putString("MinRet", minret);
                    editor.putString("MaxRet", maxret);
                    editor.putString("MinDist", mindist);
                    editor.putString("MaxDist", maxdist);
                    editor.putString("MinSd", minsd);
                    editor.putString("MaxSd", maxsd);
                    editor.putString("MinAPIUser", minapi);
                    editor.putString("MaxAPIUser", maxapi);
                    editor.putString("MinUser", minuser);
                    editor.putString("MaxUser", maxuser);
                    editor.putString("pinsecurity", PINStatus);
                    editor.putString("EnableGateway", enablegateway);
                    editor.putString("EnableGateway2", EnableGateway2);
                    editor.putString("Balance", strbalance);
                    editor.putString("Balance2", strbalance2);
                    editor.putString("Name", strname);
                    editor.putString("Email", email);
                    editor.putString("Usertype", strusertype);

                    editor.putString("amobile", amobile);
                    editor.putString("aaddress", aaddress);
                    editor.putString("aemail", aemail);
                    editor.putString("Mobile", mobile);
                    editor.putString("whatsapp", whatsapp);


                    // The toolbar balance is set from the new value directly, before the commit
                    // below.
                    earnAmountText.setText(strbalance);

                    // The same wallet visibility check as in onCreateView, repeated on every
                    // successful refresh.
                    if (AppUtils.shouldHideWallet(getActivity()))
                    {
                        walletCard.setVisibility(View.GONE);
                    }
                    else
                    {
                        walletCard.setVisibility(View.VISIBLE);
                    }


                    // commit writes synchronously, so setupServices just below already reads the
                    // new Usertype.
                    editor.commit();
                    earnAmountText.setText(strbalance);
                    // Rebuilds the service grid because the stored Usertype may have changed.
                    setupServices();
                    return 1;
                }
                else
                {
                    //logout
                    SharedPreferences Shared = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // Clears every key in MyPrefs, the same file that prefs reads, including the
                    // saved login values.
                    Shared.edit().clear().commit();
                    Toast.makeText(getActivity(), "Logout successfully", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    // The login screen is started with request code 2000; this path returns 2,
                    // which the callback leaves alone.
                    startActivityForResult(intent,2000);
                    return 2;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs on every outcome, whether Success, logout or parse error, so the sync icon
            // comes back once a reply has been handled.
            syncProgress.setVisibility(View.GONE);
            syncIcon.setVisibility(View.VISIBLE);
        }
        // Reached when the reply has no "data" element or when parsing threw.
        return 0;
    }
    /**
     * Reads the first element named sTag under eElement and returns the value of its first child
     * node, normally its text; an element with no children, such as <email/>, yields "".
     */
    private static String getTagValue(String sTag, Element eElement)
    {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        org.w3c.dom.Node nValue = nlList.item(0);
        String OperatorRef = "";
        if(nValue != null)
            OperatorRef = nlList.item(0).getNodeValue();
        return OperatorRef;
    }

    /**
     * One auto-advance step. A TimerTask runs on the Timer's own thread, so the page change is
     * posted to the UI thread, and nothing happens once the fragment is no longer added to an
     * activity.
     */
    private class AutoSlideTask extends TimerTask {
        @Override
        public void run()
        {
            if(isAdded())
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moves one page forward and wraps to the first page after the last; with
                        // three images, the pages go 0, 1, 2, 0.
                        if (sliderPager.getCurrentItem() < sliderImages.length - 1) {
                            sliderPager.setCurrentItem(sliderPager.getCurrentItem() + 1);
                        } else {
                            sliderPager.setCurrentItem(0);
                        }
                    }
                });
            }

        }
    }
}
