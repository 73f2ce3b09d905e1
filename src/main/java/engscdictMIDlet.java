/*
 * Runs an English to Simplified Chinese dictionary as a MIDlet. The constructor builds every
 * screen in the stored UI language, then shows a splash canvas that switches to the main menu
 * after a delay. commandAction handles Exit itself and posts every other command into shared
 * fields that a CommandThread picks up through wait/notify on the MIDlet. lookupWord runs a
 * DictionaryLookup while a SearchAnimator thread cycles book images until the shared searching
 * flag turns false. Matches in the results Hashtable are shown as one text on the result form or
 * as a sorted list to pick from, and the language choice persists as record 1 of the "lang" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class engscdictMIDlet extends MIDlet
    implements CommandListener{
    
    /**
     * Ticker text, chosen once in initialize from language and shared by every screen that sets
     * the ticker.
     */
    private final String tickerTextEn = "Acme EC-Dict produced by Acme Soft Company [Web site: http://www.acmesoft.example]"; 
    private final String tickerTextSc = "Acme EC-Dict 由 Acme Soft Company 製造 [網址: http://www.acmesoft.example]"; 
    /**
     * Shown by showLanguageNotice, because labels are built only at startup from language, so a
     * new choice only applies on the next run.
     */
    private final String languageNoticeEn = "Selected language will be effective when you exit and re-run the program !";
    private final String languageNoticeSc = "你所设定的语言要重新启动程式才会的生效 !";
    
    private final String infoTitleEn = "Information";
    private final String infoTitleSc = "讯息提示";
    
    /**
     * Obtained in the constructor before initialize, because the splash canvas and every screen
     * switch use it.
     */
    private Display display;
    
    private Ticker ticker;
    
    /**
     * Entry order is fixed by createMainMenu: index 0 opens translation, 1 opens settings, 2 ends
     * the command loop; CommandThread switches on these indices.
     */
    private List mainMenu;
    /**
     * Created once and reused: fillSearchList empties and refills it for every lookup that
     * produces a pick list.
     */
    private List searchResultList;
    
    private Form translationForm;
    private Form resultForm;
    private Form settingForm;
    private List spareList;
    
    /**
     * Holds the word typed by the user, at most 80 characters; it is trimmed before lookup and
     * emptied by resetTranslation.
     */
    private TextField wordField;
    
    /**
     * Two exclusive entries whose indices map to codes in applyLanguageChoice (0 to "en", 1 to
     * "sc") and back in showSettings.
     */
    private ChoiceGroup languageChoice;
    
    /**
     * Shows the current animation frame and the searching label while a lookup runs; emptied when
     * the search ends or the form is reset.
     */
    private ImageItem animationItem;
    
    private StringItem spareItem;
    
    /**
     * The only item on resultForm; it carries meanings, the no-record message or the lookup error
     * text.
     */
    private StringItem resultText;
    private SplashCanvas splashCanvas;
    
    private Command exitCommand;
    private Command backCommand;
    
    private Command okCommand;
    private Command translateCommand;
    private Command againCommand;
    
    /**
     * Priority 2, so on devices that order screen commands by priority it ranks after Again on the
     * result form.
     */
    private Command menuCommand;
    
    /**
     * The next four fields form a one-slot hand-off: commandAction writes them while holding the
     * MIDlet's monitor, and CommandThread reads them after it wakes; a newer post replaces the
     * stored pair.
     */
    private CommandThread commandThread;
    private boolean commandReady;
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    
    /**
     * Set true by lookupWord before the animator starts and set false once a result screen is
     * chosen; SearchAnimator polls it every 150 ms and exits when it is false.
     */
    private boolean searching;
    
    private final String bookRecordName = "book";
    
    /**
     * Word-to-meaning entries returned by DictionaryLookup; cleared and dropped at the start of
     * every lookup, then read by the display methods.
     */
    private Hashtable results;
    
    /**
     * The active UI code, "en" or "sc", read by every builder; tempLanguage is the pending choice
     * written to the store but not applied until restart.
     */
    private String language;
    private String tempLanguage;

    /**
     * These two values are passed to DictionaryLookup along with the word on every lookup.
     */
    private final String dictionaryName = "enggb";    
    private final String dataExtension = "dat";
    
    /**
     * Opened in loadLanguage and kept open so storeLanguage can later overwrite record 1; closed
     * in destroyApp.
     */
    private RecordStore recordStore;    
    
    /**
     * Twelve frames loaded from /book1.png to /book12.png; a frame that fails to load stays null.
     */
    private Image[] animationFrames;
    
    /**
     * Serializes one language code with writeUTF as a whole record body. saveLanguage adds a
     * record, storeLanguage overwrites one by id, and loadLanguage reads it back. Every exception
     * is swallowed, so on failure the object keeps its previous code.
     */
    class LanguageStore{

        public LanguageStore(){
            language = "en";
        }
        
        public LanguageStore(String language){
            this.language = language;
        }

        /**
         * Set only by saveLanguage from addRecord; the other methods take the id as a parameter
         * instead.
         */
        int recordId;
        String language;
        
        /**
         * Used only when the store is empty; MIDP numbers the first record of a store 1, which is
         * the id loadLanguage and showLanguageNotice later use.
         */
        public void saveLanguage(RecordStore recordStore){
            ByteArrayOutputStream out = null;
            DataOutputStream dout = null;
            
            try{
                
                out = new ByteArrayOutputStream();
                dout = new DataOutputStream(out);
                
                // writeUTF writes a two-byte length and then the modified UTF-8 bytes, so "en"
                // becomes 4 bytes: 0, 2, 'e', 'n'.
                dout.writeUTF(this.language);
                
                byte[] tmp = out.toByteArray();
                recordId = recordStore.addRecord(tmp, 0, tmp.length);
                
                out.close();
                dout.close();
                
            }catch(Exception e){
            }

        }
        
        public String getLanguage(){
            return this.language;
        }
        
        /**
         * Reverses saveLanguage with readUTF; if the record is absent or unreadable, getRecord or
         * readUTF throws and the current code is kept.
         */
        public void loadLanguage(RecordStore recordStore,
            int recordId){
            try{
                byte[] tmp = recordStore.getRecord(recordId);

                ByteArrayInputStream in = null;
                DataInputStream din = null;
                
                in = new ByteArrayInputStream(tmp);
                din = new DataInputStream(in);
                
                this.language = din.readUTF();
                
                in.close();
                din.close();
                
            }catch(Exception e){
            }
        }
        
        /**
         * setRecord replaces the bytes of an existing record, so the id must already exist; a
         * failure leaves the stored value unchanged.
         */
        public void storeLanguage(RecordStore recordStore,
            int recordId){
            ByteArrayOutputStream out = null;
            DataOutputStream dout = null;
            
            try{
                
                out = new ByteArrayOutputStream();
                dout = new DataOutputStream(out);
                
                dout.writeUTF(this.language);
                
                byte[] tmp = out.toByteArray();
                recordStore.setRecord(recordId, tmp, 0, tmp.length);
                
                out.close();
                dout.close();
                
            }catch(Exception e){
            }
        }
    }
    
    /**
     * Fires once on the Timer's thread after the splash delay and asks the canvas to switch to its
     * next screen.
     */
    class SplashTask extends TimerTask{
        private SplashCanvas splashCanvas;
        public SplashTask(SplashCanvas splashCanvas){
            this.splashCanvas = splashCanvas;
        }
        
        public void run(){
            splashCanvas.showNext();
        }
    }
    
    /**
     * Paints a black screen with the logo centred at the top, language-specific text under it, and
     * the version near the bottom. Each time the canvas is shown, it schedules a SplashTask that
     * replaces it with nextDisplayable after delay milliseconds.
     */
    class SplashCanvas extends Canvas{
        private Display display;
        private Displayable nextDisplayable;
        private int delay;
        private Timer timer;
        private Image logo;
        /**
         * Held so the canvas can read the MIDlet-Version application property while painting.
         */
        private final engscdictMIDlet outer;
        private String languageCode;

        public SplashCanvas(Display display, Displayable nextDisplayable, String languageCode) {
            outer = engscdictMIDlet.this;
            
            this.display = display;
            this.nextDisplayable = nextDisplayable;
            
            this.languageCode = languageCode;
            
            try{
                
                // Loaded from the root of the application JAR; a load failure is ignored and
                // leaves logo null.
                logo = Image.createImage("/dracoecdict(32x32).png");
            }catch(Exception e){}

            
            timer = new Timer();
            // 5000 ms, so the splash stays for five seconds after it becomes visible, unless
            // setDelay changes it first.
            delay=5000;
            display.setCurrent(this);
        }

        /**
         * Text starts just under the logo: its y origin is the logo height, plus 2 pixels added in
         * the paint helpers.
         */
        public void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            
            g.drawImage(logo,getWidth()/2,0,Graphics.TOP | Graphics.HCENTER);
            
            g.setColor(0);
            // Only this second colour takes effect, so the title line is drawn in 0x6666ff.
            g.setColor(0x6666ff);
            
            // A code other than "sc" or "en" leaves the splash with only the logo and background.
            if(this.languageCode.equals("sc")){
                this.paintChinese(g, logo.getHeight());
            }else if(this.languageCode.equals("en")){
                this.paintEnglish(g, logo.getHeight());
            }
            
        }
        
        /**
         * Stacks centred lines, moving y down by the current font height after each; with a
         * 32-pixel logo the title is drawn at y=34.
         */
        private void paintEnglish(Graphics g, int offSet){
            /* Splash text in English */
            int y = offSet;
            y = y + 2;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM));
            g.drawString("Acme EC-Dict", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xff33cc);
            // y moves by the title font's height before the font changes, so the next line sits
            // right under the medium bold title.
            y = y + g.getFont().getHeight();
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
            g.drawString("English To", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            y = y + g.getFont().getHeight();
            g.drawString("Simp. Chinese", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            y = y + g.getFont().getHeight();
            g.drawString("Dictionary", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
            g.setColor(0x3399ff);
            // Placed 15 pixels above the bottom, whatever y has reached; if the property is
            // missing, string concatenation prints "Version: null".
            g.drawString("Version: " +
                outer.getAppProperty("MIDlet-Version"), getWidth()/2,
                getHeight()-15, Graphics.TOP | Graphics.HCENTER);
        }
        
        /**
         * Same layout as paintEnglish, but with two medium-size subtitle lines instead of three
         * small ones.
         */
        private void paintChinese(Graphics g, int offSet){
            /* Splash text in Simplified Chinese */
            
            int y = offSet;
            y = y + 2;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM));
            g.drawString("Acme EC-Dict", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xff33cc);
            y = y + g.getFont().getHeight();
            
            g.setFont(Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_BOLD,
                Font.SIZE_MEDIUM));

            g.drawString("英文译中文", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);
            y = y + g.getFont().getHeight();
            g.drawString("字典", getWidth()/2, y,
                Graphics.TOP | Graphics.HCENTER);

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
            g.setColor(0x3399ff);
            g.drawString("版本:" +
                outer.getAppProperty("MIDlet-Version"), getWidth()/2,
                getHeight()-15, Graphics.TOP | Graphics.HCENTER);            
        }
        
        /**
         * Runs each time the canvas becomes visible, so every showing schedules one more switch to
         * nextDisplayable.
         */
        public void showNotify() {
            timer.schedule(new SplashTask(this), delay);
            
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }
        
        public void showNext() {
            display.setCurrent(nextDisplayable);
        }
    }

    
    /**
     * Worker loop that sleeps on the MIDlet's monitor until commandAction posts a command, then
     * acts by the command and the screen it came from, so lookups run outside commandAction.
     * Ending the loop closes the store and notifies the platform that the MIDlet is destroyed.
     */
    class CommandThread extends Thread{
        boolean stopped;
        MIDlet midlet;
        private final engscdictMIDlet outer;
        
        public CommandThread(MIDlet midlet){
            outer = engscdictMIDlet.this;
            this.stopped = false;
            this.midlet = midlet;
        }
        
        public void run(){
            // The loop runs until stopped turns true, which only the main menu's third entry does;
            // then the MIDlet shuts down.
            while(!stopped){
                // wait must hold the same monitor that commandAction locks and notifies; the inner
                // loop re-checks commandReady so a wakeup without a post goes back to waiting.
                synchronized(midlet){
                    while(!outer.commandReady){
                        try{
                            midlet.wait();
                        }catch(InterruptedException ie){}
                    }
                    // Cleared while still holding the lock, so the next wait lasts until
                    // commandAction posts again.
                    outer.commandReady=false;
                }
                
                if(outer.pendingCommand == outer.okCommand
                    && outer.pendingDisplayable == outer.settingForm){
                    outer.applyLanguageChoice();               
                }

                if(outer.pendingCommand == outer.translateCommand){
                    if(outer.pendingDisplayable == outer.translationForm){
                        // Input that is empty or only spaces re-shows the form with no lookup and
                        // no animation.
                        if(outer.hasInput()){
                            outer.lookupWord();
                        }
                        else{
                           outer.display.setCurrent(outer.translationForm);
                        }
                    }
                }
                else if(outer.pendingCommand == outer.backCommand){
                    if(outer.pendingDisplayable == outer.translationForm){
                        outer.display.setCurrent(outer.mainMenu);
                    }
                    else if(outer.pendingDisplayable == outer.searchResultList){
                        // Back from the pick list returns to an empty translation form rather than
                        // the previous word.
                        outer.resetTranslation(); 
                    }
                    else if(outer.pendingDisplayable == outer.settingForm){
                        outer.display.setCurrent(outer.mainMenu);
                    }
                    
                }
                else if(outer.pendingCommand == outer.againCommand){
                    if(outer.pendingDisplayable == outer.resultForm){
                        outer.resetTranslation();
                    }
                }
                else if(outer.pendingCommand == outer.menuCommand){
                    outer.display.setCurrent(outer.mainMenu);
                }
                else if(outer.pendingDisplayable == outer.mainMenu){
                    if(outer.pendingCommand == List.SELECT_COMMAND){
                        switch(outer.mainMenu.getSelectedIndex()){
                            case 0:
                                outer.resetTranslation();
                                break; 
                            case 1:
                                outer.showSettings();
                                break;
                            case 2: 
                                // The loop exits at its next check, and the shutdown calls after
                                // the loop run.
                                stopped = true;
                                break;
                        }
                    }
                }
                else if(outer.pendingDisplayable == outer.searchResultList){
                    if(outer.pendingCommand == List.SELECT_COMMAND){
                        // The selected entry's text is a key of results, which showWordResult uses
                        // to fetch the meaning.
                        outer.showWordResult(
                            outer.searchResultList.getString(
                            outer.searchResultList.getSelectedIndex())
                        );
                    }
                }
            }
            
            outer.destroyApp(false);
            outer.notifyDestroyed();        
        }        
    }
    
    /**
     * Started once per lookup. Every 150 ms it either shows the next frame with the searching
     * label or, once searching is false, clears the item and stops.
     */
    class SearchAnimator extends Thread{
        MIDlet midlet;
        boolean stopped;
        String spareText;
        private final engscdictMIDlet outer;
        private final String searchingEn = "Searching....";
        private final String searchingSc = " 寻找中....";
        private final String recordName = "book";
        private String animationLabel;

        private StringBuffer buffer = null;
        private String[] frameLabels =
            {"-","\\","|","/"};
        
        public SearchAnimator(MIDlet midlet){
            outer = engscdictMIDlet.this;
            stopped=false;
            this.midlet=midlet;

            // The label is fixed here: "en" gives the English text, and any other code gives the
            // Chinese one.
            this.animationLabel = outer.language.equals("en")
                ? searchingEn
                : searchingSc;
        }
        
        public void run() {
             
            int i = 0;
            
            while (!stopped) {
                if(!outer.searching) {
                    stopped=true;
                    
                    outer.animationItem.setLabel(null);                    
                    outer.animationItem.setImage(null);                        
                }else{
                    try{
                        outer.animationItem.setImage(
                            outer.animationFrames[i]);
                        
                        outer.animationItem.setLabel(animationLabel);

                        // The index runs 0 to 11; after frame 11 it reaches 12 and is reset to 0
                        // below, so the 12 frames loop.
                        i = i + 1;

                    } catch(Exception e){}
                    

                    if(i >= outer.animationFrames.length){
                        i=0;
                    }                    
                }

                try {
                    // 150 ms per step gives about 6.7 frames per second, so one 12-frame cycle
                    // takes about 1.8 seconds.
                    Thread.sleep(150);
                } catch (InterruptedException ie) {
                }
            }
            
        }
    }

    /**
     * Order matters: language is loaded first because the ticker, commands and screens all read
     * it. Commands exist before the screens that add them, and mainMenu exists before the splash
     * that switches to it.
     */
    private void initialize(){

        language = "en";
        tempLanguage = language;
        loadLanguage();
        
        this.searchResultList = null;
        this.ticker = new
            Ticker(language.equals("en")

            ? tickerTextEn
            : tickerTextSc);
        
        this.createCommands();
        this.createMainMenu();
        this.createTranslationForm();
        this.createResultForm();
        this.createSearchResultList();
        this.createSettingForm();
        
        this.loadBookImages();
        
        commandReady = false;
        // The thread waits on this MIDlet, the same object commandAction synchronizes on and
        // notifies.
        commandThread = new CommandThread(this);
        commandThread.start();

        this.splashCanvas = new SplashCanvas(display, mainMenu,
            language);
        
        this.results = null;
    }
    
    /**
     * Each frame has its own try, so a missing file leaves only that slot null and the rest still
     * load.
     */
    private void loadBookImages(){
        final int imageCount = 12;
        this.animationFrames = new Image[imageCount];
        
        try{
            for(int i=0; i < imageCount; i++){
                try{
                    animationFrames[i] = Image.createImage("/book" +
                        Integer.toString(i+1)+".png");
                }
                catch(Exception e){}                
            }

        }catch(Exception e){}
    }
    
    /**
     * Opens the "lang" store, creating it if absent. An empty store gets "en" written as its first
     * record; otherwise record 1 is read. Any exception falls back to "en".
     */
    private void loadLanguage(){
        try{
            language = "en";
                
            LanguageStore lStore = new LanguageStore(language);
 
            recordStore = RecordStore.openRecordStore("lang",
                true);
            
            if(recordStore.getNumRecords() <= 0){
                lStore.saveLanguage(recordStore);
            }
            else{
                lStore.loadLanguage(recordStore, 1);
                
                language = lStore.getLanguage();
            }
        }catch(Exception e){
            language = "en";
        }        
    }    

    /**
     * Writes tempLanguage over record 1 but leaves language unchanged, so the alert and all
     * screens still use the current language. Alert.FOREVER keeps the notice up until the user
     * dismisses it, then settingForm returns.
     */
    private void showLanguageNotice(){
        try{
            LanguageStore lStore = new LanguageStore(tempLanguage);
            
            lStore.storeLanguage(recordStore,1);
            
            String title = null;
            
            title = language.equals("en")
                ? infoTitleEn
                : infoTitleSc;
            
            Alert msg =
                new Alert(title,null, null, AlertType.INFO);            
            msg.setTimeout(Alert.FOREVER);
            
            msg.setString(language.equals("en")
                ? languageNoticeEn
                : languageNoticeSc);
            
            display.setCurrent(msg,
                this.settingForm);
            
        }catch(Exception e){
        }
    }

    /**
     * Index 0 maps to "en", 1 to "sc", and any other index to "en". The notice then persists the
     * choice.
     */
    private void applyLanguageChoice(){
        
        switch(languageChoice.getSelectedIndex()){
            case 0: 
                tempLanguage = "en";
                break;
            case 1:
                tempLanguage = "sc";
                break;
            default: tempLanguage = "en";
        }
        
        showLanguageNotice();
    }
    
    /**
     * IMPLICIT, so choosing an entry sends List.SELECT_COMMAND, which CommandThread turns into
     * showWordResult.
     */
    private void createSearchResultList(){
        
        String title = null;
        
        title = language.equals("en")
            ? "Search Result"
            : " 搜寻结果";
        
        searchResultList =
            new List(title, List.IMPLICIT);
        
        this.searchResultList.setTicker(ticker); 
           
        this.searchResultList.addCommand(backCommand);
        this.searchResultList.setCommandListener(this);        
    }

    /**
     * Labels follow language; only exitCommand is handled directly in commandAction, and all other
     * commands reach CommandThread.
     */
    private void createCommands(){
        if(this.language.equals("en")){                
            exitCommand = new Command("Exit",Command.EXIT, 1);
            okCommand = new Command("OK",Command.OK, 1);
            
            translateCommand = new Command("Translate", Command.SCREEN, 1);
            
            backCommand = new Command("Back", Command.BACK,1);
            
            againCommand = new Command("Again",Command.SCREEN, 1);
            
            menuCommand = new Command("Menu",Command.SCREEN, 2);
        }else{
            exitCommand = new Command("退出",Command.EXIT, 1);
            okCommand = new Command("确定",Command.OK, 1);
            translateCommand = new Command("翻译", Command.SCREEN, 1);
            
            backCommand = new Command("退回", Command.BACK, 1);
            againCommand = new Command("再来",Command.SCREEN, 1);
            
            menuCommand = new Command("菜单",Command.SCREEN, 2);
        }
        
    }
    
    /**
     * The two entries must be appended in the order applyLanguageChoice and showSettings assume:
     * English at 0, Simplified Chinese at 1.
     */
    private void createSettingForm(){
        
        String title = null;
        
        title = language.equals("en")
            ? "Language Setting"
            : "语言设定";
        
        settingForm = new Form(title);
        settingForm.setTicker(this.ticker);
        
        title = language.equals("en")
            ? "Language"
            : "语言";
        
        languageChoice = new ChoiceGroup(title,
            Choice.EXCLUSIVE);
        
        title = language.equals("en")
            ? "English"
            : "英文";
        
        languageChoice.append(title, null);
        
        title = language.equals("en")
            ? "Simplified Chinese"
            : "简体中文";
        
        languageChoice.append(title, null);
        
        settingForm.append(languageChoice);
        
        settingForm.addCommand(okCommand);
        settingForm.addCommand(backCommand);

        settingForm.setCommandListener(this);
    }
    
    /**
     * Holds the input field and the animation item; the item stays empty until SearchAnimator
     * fills it.
     */
    private void createTranslationForm(){
        
        String title = null;
        
        title = language.equals("en")
            ? "Translation"
            : "英文译中文";
        
        translationForm = new Form(title);
        
        String label = null;
        
        label = language.equals("en") ? "Input English Word:" :
             "输入英文生字:";
        
        wordField = new TextField(label,
            null, 80,
            TextField.ANY);

        this.animationItem = new ImageItem(null,null, 
            ImageItem.LAYOUT_CENTER,null); 
        
        this.translationForm.setTicker(ticker);
        
        translationForm.append(wordField);
        translationForm.append(animationItem);
        

        translationForm.addCommand(translateCommand);
        translationForm.addCommand(backCommand);
        translationForm.setCommandListener(this);        
    }
    
    /**
     * A single text item plus Again, which returns to an empty translation form, and Menu, which
     * returns to the main menu.
     */
    private void createResultForm(){

        String title = null;
        
        title = language.equals("en")
            ? "Translation Result"
            : "翻译结果";
        
        resultForm = new Form(title);
        
        resultText = new StringItem(null, null);
        
        this.resultForm.setTicker(ticker);
        resultForm.append(this.resultText);
        
        resultForm.addCommand(againCommand);
        resultForm.addCommand(menuCommand);
        resultForm.setCommandListener(this);
    }

    private void clearResultText(){
        this.resultText.setText("");
    }
    
    /**
     * Appends the three entries in the order CommandThread's switch relies on: translation,
     * setting, exit.
     */
    private void createMainMenu(){
     
        String title = null;
        
        title = language.equals("en")
            ? "Main Menu"
            : "主菜单";
        
        mainMenu = new List(title, List.IMPLICIT);
        
        String label = null;
        
        label = language.equals("en") 
            ?"Translation"
            :"英文译中文";
        
        mainMenu.append(label, null);
        
        label = language.equals("en")
            ?"Setting"
            :"设定";
        
        mainMenu.append(label, null);
        
        label = language.equals("en")
            ?"Exit"
            :"退出";
        
        mainMenu.append(label, null);
        
        this.mainMenu.setTicker(this.ticker);
        
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
    }
    
    /**
     * display is fetched before initialize because the splash canvas constructor and later screen
     * switches need it.
     */
    public engscdictMIDlet() {
        display = Display.getDisplay(this);
        initialize();     
    }
    
    /**
     * Every start, including a resume after pause, shows the splash again, which then schedules
     * another switch to the main menu.
     */
    public void startApp(){
        display.setCurrent(splashCanvas);
    }
    
    public void pauseApp() {}
    
    /**
     * Closes the language store opened in loadLanguage; errors, such as an already closed store,
     * are ignored.
     */
    public void destroyApp(boolean unconditional){
        try{
            recordStore.closeRecordStore();
        }catch(Exception e){}        
    }
    
    /**
     * Runs on the UI event thread; Exit ends the MIDlet at once, and every other command is handed
     * to CommandThread.
     */
    public void commandAction(Command c, Displayable s){
        if(c == exitCommand){
              destroyApp(false);
              notifyDestroyed();
        }
        else{
            commandReady = false;        
            // Writing the three fields and calling notify under the monitor wakes CommandThread
            // with a complete command and screen pair.
            synchronized(this){
                pendingCommand = c; 
                pendingDisplayable = s;
                commandReady = true;
                this.notify();
            }
        }
    }

    private void resetTranslation(){
        this.animationItem.setLabel(null);
        this.animationItem.setImage(null);
        wordField.setString("");
        
        display.setCurrent(translationForm);
    }
    
    private void showSettings(){
        if(language.equals("en")){
            languageChoice.setSelectedIndex(0, true);
        }
        else if(language.equals("sc")){
            languageChoice.setSelectedIndex(1, true);
        }
        
        display.setCurrent(this.settingForm);
    }
    
    /**
     * Runs on CommandThread and blocks during DictionaryLookup while SearchAnimator animates. An
     * exception shows the error text, null results show no record, isFound true shows all entries,
     * and other results become a pick list.
     */
    private void lookupWord(){

        SearchAnimator sa = new SearchAnimator(this);
      
        DictionaryLookup dl = null;

        // Set before the animator starts; otherwise its first poll would see false and it would
        // clear the item and stop immediately.
        searching = true;
        
        if(this.results != null){
            results.clear();
            results = null;
        }

        this.clearResultText();
  
        sa.start(); 

        // Trimmed so leading or trailing spaces are not part of the looked-up word.
        String word = wordField.getString().trim();
        
        dl = new DictionaryLookup(word,
            dictionaryName, dataExtension);

        results =
            dl.lookup();
        
        Throwable error = null;
        
        error = dl.getException();

        if(error == null){
            if(results != null){
                if(dl.isFound()){
                    // Cleared before the result screen shows, so the animator empties the image
                    // item on its next poll.
                    searching = false;
                
                    synchronized(this){
                        showAllResults();
                        this.notify();
                    }
                }
                else{
                    showSearchResults();
                }
            }
            else{
                searching = false;

                synchronized(this){
                    showNoRecord();
                    this.notify();
                }                    
            }            
        }
        else{
            searching = false;
            
            synchronized(this){
                // Falls back to toString when the exception has no message, so some text always
                // follows the prefix.
                showLookupError(error.getMessage() != null
                    ? error.getMessage() : error.toString());
                this.notify();
            }            
        }
    }    

    private void showLookupError(String message){
        
        String msg = null;
        
        msg = this.language.equals("en")
            ? "Error occur in finding word: "
            : "在寻找中发生错误: ";
                
        this.resultText.setText(msg +
            message);
        
        display.setCurrent(resultForm);
    }
    
    private void showSearchResults(){
        fillSearchList();
    }
    
    /**
     * Deletes from the last index down, so earlier indices stay valid while the list shrinks.
     */
    private void clearSearchList(){
        for(int i = searchResultList.size() -1; i >=0 ; i--){
            searchResultList.delete(i);
        }
    }
    
    /**
     * Hashtable keys come in no defined order, so every key is appended and the list is then
     * sorted before it is shown.
     */
    private void fillSearchList(){
        Enumeration keys =
            results.keys();
                
        if(this.searchResultList != null){
            this.clearSearchList();
        }
        
        while(keys.hasMoreElements()){
            this.searchResultList.append((String)keys.nextElement(), null);        
        }

        // sortList rearranges the same List in place and returns it.
        this.searchResultList = this.sortList(this.searchResultList);
  
        searching = false;        
        
        synchronized(this){
            display.setCurrent(searchResultList);

            this.notify();
        }
    }

    // Shell sort of the list entries
    private List sortList(List list){
        // Gaps halve from size/2 down to 1; for 10 entries they are 5, 2, 1. Each pass is an
        // insertion sort using String.compareTo, so entries are ordered by UTF-16 code units and
        // uppercase sorts before lowercase.
        int i=0;
        int size = list.size();
        String v;
        
        try{
            for (int h = size/2; h >= 1;h /= 2)
              for (int u = h; u < size; u++) {
                  v = list.getString(u);
                  i = u;
                  
                  // Moves entries that are larger than v forward by h until v's slot is found.
                  while (i >= h &&
                      v.compareTo(list.getString(i-h)) < 0){
                      
                      list.set(i, list.getString(i-h), null);
                      
                      i = i-h;
                  }
                  
                  list.set(i, v, null);
                    
              }
            
        }catch(Exception e){}
        
        return list;
    }
    
    private void showNoRecord(){

        String msg = null;
        
        String msgEn = "No record found!";
        String msgSc = "没有纪录!";
        
        msg = this.language.equals("en")
            ? msgEn
            : msgSc;
        
        resultText.setText(msg);
        display.setCurrent(resultForm);        
    }
    
    /**
     * Null results do nothing; empty results show the no-record message; a known key shows the
     * word, a newline and its formatted meaning; an unknown key shows empty text.
     */
    private void showWordResult(String word){
        StringBuffer sb = new StringBuffer();
        
        if(results == null){
            return;
        }
        
        if(results.isEmpty()){
            showNoRecord();
            return;
        }
        
        if(results.containsKey(word)){
            sb.append(word);
            sb.append("\n");
            sb.append(this.formatMeaning((String)results.get(word)));
            resultText.setText(sb.toString());
        }
        else{
            resultText.setText("");
        }
        
        display.setCurrent(resultForm);
    }
    
    /**
     * True unless the field is empty or only whitespace, which keeps a blank word from starting a
     * lookup.
     */
    private boolean hasInput(){
        
        boolean hasInput = true;
        
        if(wordField.getString().trim().equals("")){
            hasInput = false;
        }
        
        return hasInput;
    }
    
    // Turns literal "\n" markers in a meaning into paragraph breaks
    private String formatMeaning(String str){
        
        String meaning = null;
        
        StringBuffer sbf = new StringBuffer();
        
        // Each two-character backslash-n marker becomes a blank line, and text after a marker is
        // trimmed. For example abc, marker, de, marker, f becomes abc, blank line, de, blank line,
        // f.
        int index = 1;
        
        try{
            
            index = str.indexOf("\\n");
            
            if(index >= 0){
                String s = str;
                
                while(index >= 0){
                    // A marker needs at least one character after it; a trailing marker is cut off
                    // and ends the loop, so word followed by a marker gives just word.
                    if(index + 2 < s.length()){
                        
                        // Text before a leading marker is empty, so a marker at position 0 is
                        // dropped without adding a break.
                        if(index > 0){
                            sbf.append(s.substring(0,index));
                            sbf.append('\n');
                            sbf.append('\n');
                        }
                        
                        s = s.substring(index + 2,
                            s.length());
                        
                        s = s.trim();
                        index = s.indexOf("\\n");
                    }
                    else{
                        s = s.substring(0,index);
                        index = -1;
                    }
                }
                
                sbf.append(s);
                
                meaning = sbf.toString();
                meaning = meaning.trim();               
            }
            else{
                meaning = str.trim(); 
            }
            
        }catch(Exception e){
            meaning = str.trim();
        }finally{
            return meaning.trim();
        }
    }
    
    /**
     * Joins every entry as the word, a newline and its formatted meaning, with no separator
     * between entries, in the Hashtable's enumeration order.
     */
    private void showAllResults(){
        StringBuffer sb = new StringBuffer();
        String word = null;
        
        Enumeration keyList = null;
            
        keyList = this.results.keys();
        
        while(keyList.hasMoreElements()){

            word = (String)keyList.nextElement();
            
            sb.append(word);
            sb.append("\n");
            sb.append(this.formatMeaning((String)results.get(word)));
        }     
        
        resultText.setText(sb.toString());
        display.setCurrent(resultForm);
    }    
}
