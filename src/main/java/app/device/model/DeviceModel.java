/*
 * Turns a device model name into a numeric model id and a matching capability profile, then
 * answers the ModelSpec questions by forwarding them to that profile. parseModel does the work: it
 * tests the name against prefixes and exact names in a fixed order, stores the name and the id,
 * and hands the id to createDelegate, which swaps in one profile object per id group. Both
 * constructors start the delegate as DefaultProfile, so until a parse hits a known id the object
 * answers with DefaultProfile's values. A few helpers add logic on top of the forwarded data: they
 * search the frame and packet type arrays by value and combine flags, as in the playback and
 * firmware-check tests.
 */
package app.device.model;

import android.content.Context;
import android.util.Log;

public class DeviceModel implements ModelSpec
{
    /**
     * Tag passed to Log.d in parseModel.
     */
    private static final String logTag = "v";
    /**
     * Static, so one flag governs parse logging for every instance.
     */
    private static boolean debugEnabled;
    /**
     * Answers the plain ModelSpec calls. It starts as DefaultProfile and is replaced only by
     * createDelegate, and only when the id has a case there.
     */
    private ModelSpec delegate;
    /**
     * 0 means unknown or not yet parsed; any other value is one that parseModel assigned.
     */
    private int modelId;
    /**
     * The last name given to parseModel, stored as is, even when it is null; it holds "" until the
     * first parse.
     */
    private String modelName;

    /**
     * Leaves the model unparsed, with id 0, an empty name and DefaultProfile, until parseModel is
     * called.
     */
    public DeviceModel(final Context context)
    {
        this.delegate = new DefaultProfile();
        this.modelId = 0;
        this.modelName = "";
    }

    /**
     * Parses name at once. A null or unknown name leaves id 0 and DefaultProfile. A null name is
     * still stored, so getModelName then returns null.
     */
    public DeviceModel(final Context context, final String name)
    {
        // The defaults must be in place before parseModel runs. Id 0 keeps the current delegate,
        // so without this line an unknown name would leave delegate null and every forwarded call
        // would throw NullPointerException.
        this.delegate = new DefaultProfile();
        this.modelId = 0;
        this.modelName = "";
        this.parseModel(name);
    }

    /**
     * Tests only the raw name and ignores any parsed state; a null name gives false.
     */
    public static boolean isCoModel(final String name)
    {
        return name != null && name.startsWith("CO");
    }

    public static boolean isCoOrDoModel(final String name)
    {
        return isCoModel(name) || isDoModel(name);
    }

    public static boolean isDoModel(final String name)
    {
        return name != null && name.startsWith("DO");
    }

    // Picks the capability set for a model id; unknown ids keep the current delegate
    private void createDelegate(final int id)
    {
        // Each case builds a new profile object. Every id parseModel emits needs a case here,
        // because an id without one silently keeps the old profile.
        switch (id) {
            case 1: {
                this.setDelegate(new DwsProfile());
                break;
            }
            case 2: {
                this.setDelegate(new Dwh5Profile());
                break;
            }
            case 3: {
                this.setDelegate(new WappProfile());
                break;
            }
            // Several ids share one profile class: 11 (exactly GMAPP) and 41 (GMAPP4 names) both
            // get GmappProfile.
            case 11:
            case 41: {
                this.setDelegate(new GmappProfile());
                break;
            }
            case 21:
            case 51: {
                this.setDelegate(new Gmapp2Profile());
                break;
            }
            case 31:
            case 32: {
                this.setDelegate(new Gmapp3Profile());
                break;
            }
            case 33:
            case 34: {
                this.setDelegate(new Gmapp3dProfile());
                break;
            }
            case 35: {
                this.setDelegate(new Gmapp3fProfile());
                break;
            }
            // 101, 111 and 121 are the ids parseModel gives to GMPT, GMPT2 and GMPT3 names.
            case 101:
            case 111:
            case 121: {
                this.setDelegate(new GmptProfile());
                break;
            }
            case 201: {
                this.setDelegate(new StandardProfile());
                break;
            }
            case 301: {
                this.setDelegate(new Hdnvr4Profile());
                break;
            }
            case 311: {
                this.setDelegate(new Hdnvr9Profile());
                break;
            }
            case 401:
            case 420: {
                this.setDelegate(new WappCsProfile());
                break;
            }
            case 410: {
                this.setDelegate(new WappLsProfile());
                break;
            }
            case 411: {
                this.setDelegate(new WappLscProfile());
                break;
            }
            case 412: {
                this.setDelegate(new WappLseProfile());
                break;
            }
            case 413: {
                this.setDelegate(new WappLseaProfile());
                break;
            }
            case 414: {
                this.setDelegate(new WappLsepProfile());
                break;
            }
            case 430: {
                this.setDelegate(new WappNsProfile());
                break;
            }
            case 440: {
                this.setDelegate(new WappPsProfile());
                break;
            }
            case 441: {
                this.setDelegate(new WappPsbProfile());
                break;
            }
            case 450: {
                this.setDelegate(new ExtendedProfile());
                break;
            }
            case 451: {
                this.setDelegate(new WappRcsProfile());
                break;
            }
            case 452: {
                this.setDelegate(new NvrProfile());
                break;
            }
            // 453 comes from WAPP-RAS names and 454 from DEV_MODE_WAPPRASL names. Both ids are
            // also accepted by isPlaybackModel.
            case 453:
            case 454: {
                this.setDelegate(new WappRasProfile());
                break;
            }
            case 501: {
                this.setDelegate(new WappEsProfile());
                break;
            }
            case 511: {
                this.setDelegate(new WappEsrProfile());
                break;
            }
            case 512: {
                this.setDelegate(new WappQsrProfile());
                break;
            }
            case 513: {
                this.setDelegate(new WappQsProfile());
                break;
            }
            case 521: {
                this.setDelegate(new WappJsProfile());
                break;
            }
            case 522: {
                this.setDelegate(new WappJspProfile());
                break;
            }
            case 523: {
                this.setDelegate(new WappJsrProfile());
                break;
            }
            case 531: {
                this.setDelegate(new WappEi2rProfile());
                break;
            }
            case 533: {
                this.setDelegate(new DpD1Profile());
                break;
            }
            case 534: {
                this.setDelegate(new DpD1lProfile());
                break;
            }
            case 541:
            case 543: {
                this.setDelegate(new DcX1Profile());
                break;
            }
            case 542:
            case 544: {
                this.setDelegate(new DcX1rProfile());
                break;
            }
            case 545: {
                this.setDelegate(new DpD2Profile());
                break;
            }
            case 546:
            case 566: {
                this.setDelegate(new DpD2rProfile());
                break;
            }
            case 547: {
                this.setDelegate(new DpD2aProfile());
                break;
            }
            case 551:
            case 552: {
                this.setDelegate(new WappMsProfile());
                break;
            }
            case 555:
            case 557: {
                this.setDelegate(new DcX1lProfile());
                break;
            }
            case 556:
            case 558: {
                this.setDelegate(new DcX1lrProfile());
                break;
            }
            case 559: {
                this.setDelegate(new DcX4Profile());
                break;
            }
            // Ids 560 to 563 come from LC-RAS, LC-RCS, LC-RDS and LC-RES names, and all four share
            // FrameRateProfile.
            case 560:
            case 561:
            case 562:
            case 563: {
                this.setDelegate(new FrameRateProfile());
                break;
            }
            case 565: {
                this.setDelegate(new DpD2lProfile());
                break;
            }
            case 571: {
                this.setDelegate(new PreviewProfile());
                break;
            }
            case 572: {
                this.setDelegate(new LcRdmProfile());
                break;
            }
            case 573: {
                this.setDelegate(new LcRemProfile());
                break;
            }
            case 574: {
                this.setDelegate(new LcRfmProfile());
                break;
            }
            case 575: {
                this.setDelegate(new LcW2Profile());
                break;
            }
            case 601: {
                this.setDelegate(new RvdpJsProfile());
                break;
            }
            case 602: {
                this.setDelegate(new RvdpEsProfile());
                break;
            }
            case 603: {
                this.setDelegate(new RvdpDsiProfile());
                break;
            }
            case 604: {
                this.setDelegate(new RvdpEgsProfile());
                break;
            }
            case 610: {
                this.setDelegate(new RvdpRasProfile());
                break;
            }
            case 611:
            case 622: {
                this.setDelegate(new RvdpRasraProfile());
                break;
            }
            case 612: {
                this.setDelegate(new RvdpRasrProfile());
                break;
            }
            case 613: {
                this.setDelegate(new RvdpRasuProfile());
                break;
            }
            case 620: {
                this.setDelegate(new RvdpRcsProfile());
                break;
            }
            case 621: {
                this.setDelegate(new RvdpRcsuProfile());
                break;
            }
            case 623: {
                this.setDelegate(new RvdpRcsrProfile());
                break;
            }
            case 624: {
                this.setDelegate(new RvdpRcscProfile());
                break;
            }
            case 630: {
                this.setDelegate(new RvdpHsrProfile());
                break;
            }
            case 650: {
                this.setDelegate(new RvdpOcsroProfile());
                break;
            }
            case 703: {
                this.setDelegate(new SappIsProfile());
                break;
            }
            case 801: {
                this.setDelegate(new SmhT1rProfile());
                break;
            }
            // Id 0, which parseModel yields for unknown or unreadable names, lands here. The
            // previous delegate stays: DefaultProfile on a fresh object, but the profile of an
            // earlier match if parseModel is called again.
            default:
                break;
        }
    }

    /**
     * Returns the position of the first frame type equal to frameType. Returns -1 when no entry
     * matches or the profile returns null.
     */
    private int indexOfFrameType(final int frameType)
    {
        final byte[] frameTypes = this.getFrameTypes();
        if (frameTypes != null) {
            for (int i = 0; i < frameTypes.length; ++i) {
                // Each byte is widened to int with its sign before the comparison, so a frameType
                // outside -128 to 127 never matches.
                if (frameTypes[i] == frameType) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void setDelegate(final ModelSpec delegate)
    {
        this.delegate = delegate;
    }

    /**
     * This and the other plain overrides go straight to the current delegate, so their answers
     * change whenever parseModel selects a new profile.
     */
    @Override
    public int[] getBitrates()
    {
        return this.delegate.getBitrates();
    }

    @Override
    public byte[] getChannelIds()
    {
        return this.delegate.getChannelIds();
    }

    public int getModelId()
    {
        return this.modelId;
    }

    public String getModelName()
    {
        return this.modelName;
    }

    @Override
    public byte[] getPacketTypes()
    {
        return this.delegate.getPacketTypes();
    }

    @Override
    public String getFileExtension() {return this.delegate.getFileExtension();}

    @Override
    public byte[] getAlarmTypes() {
        return delegate.getAlarmTypes();
    }

    @Override
    public boolean hasPtz() {
        return delegate.hasPtz();
    }

    @Override
    public int[] getFrameRateLevels() {
        return delegate.getFrameRateLevels();
    }

    @Override
    public boolean hasIntercom() {
        return delegate.hasIntercom();
    }

    @Override
    public boolean hasSnapshot() {
        return delegate.hasSnapshot();
    }

    @Override
    public byte[] getSignalTypes() {
        return delegate.getSignalTypes();
    }

    @Override
    public boolean isNvr() {
        return delegate.isNvr();
    }

    @Override
    public boolean hasMotionDetect() {
        return delegate.hasMotionDetect();
    }

    @Override
    public int[] getSpeedValues() {
        return delegate.getSpeedValues();
    }

    @Override
    public boolean hasEncryption() {
        return delegate.hasEncryption();
    }

    @Override
    public boolean hasExtraCapability() {
        return delegate.hasExtraCapability();
    }

    @Override
    public boolean isHd() {
        return delegate.isHd();
    }

    @Override
    public byte[] getExtraBytes() {
        return delegate.getExtraBytes();
    }

    @Override
    public boolean hasSubStream() {
        return delegate.hasSubStream();
    }

    @Override
    public byte[] getFrameTypes()
    {
        return this.delegate.getFrameTypes();
    }

    @Override
    public int[] getStreamIndexes() {
        return delegate.getStreamIndexes();
    }

    @Override
    public boolean supportsPlayback() {
        return delegate.supportsPlayback();
    }

    @Override
    public int[] getFrameRates()
    {
        return this.delegate.getFrameRates();
    }

    @Override
    public int[] getExtraRates() {
        return delegate.getExtraRates();
    }

    /**
     * Returns the position of the first packet type equal to packetType, or -1. getPacketTypes is
     * called on every step, and a null result throws NullPointerException. With {2, 4, 5},
     * indexOfPacketType(5) is 2.
     */
    public int indexOfPacketType(final byte packetType)
    {
        // The profiles shown build a new array on every call, so each step builds the array twice.
        // Their contents are fixed, so the answer is not affected.
        for (int i = 0; i < this.getPacketTypes().length; ++i) {
            if (packetType == this.getPacketTypes()[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is the reverse of indexOfPacketType: it returns the packet type at position n, or -1
     * when n is outside the array. With {2, 4, 5}, packetTypeAt(1) is 4 and packetTypeAt(3) is -1.
     */
    public int packetTypeAt(int n)
    {
        if (n >= 0 && n < this.getPacketTypes().length) {
            // The byte widens to int with its sign, so the shown types 2, 4 and 5 come back
            // unchanged.
            n = this.getPacketTypes()[n];
        }
        else {
            n = -1;
        }
        return n;
    }

    @Override
    public boolean hasAudio()
    {
        return this.delegate.hasAudio();
    }

    @Override
    public boolean hasDualStream() {return this.delegate.hasDualStream();}

    /**
     * Position of frame type 11, or -1. None of the frame type arrays shown contain 11, so
     * StandardProfile, ExtendedProfile and FrameRateProfile all give -1.
     */
    public int findDefaultIndex()
    {
        return this.indexOfFrameType(11);
    }

    /**
     * With StandardProfile's {0, 1, 3} or FrameRateProfile's {0, 1} this is 1. With
     * ExtendedProfile's {0, 3} it is -1.
     */
    public int findTypeOneIndex()
    {
        return this.indexOfFrameType(1);
    }

    /**
     * StandardProfile gives 2, ExtendedProfile gives 1 and FrameRateProfile gives -1.
     */
    public int findTypeThreeIndex()
    {
        return this.indexOfFrameType(3);
    }

    @Override
    public boolean isAnalog()
    {
        return this.delegate.isAnalog();
    }

    @Override
    public boolean isDvrDevice() {
        return delegate.isDvrDevice();
    }

    /**
     * True for id 452, whose NvrProfile answers true to both questions.
     */
    public boolean isDvrOrNvr()
    {
        return this.isDvrDevice() || this.isNvr();
    }

    @Override
    public boolean isIpCamera() {
        return delegate.isIpCamera();
    }

    @Override
    public boolean isLegacy() {
        return delegate.isLegacy();
    }

    @Override
    public boolean isStreamable() {
        return delegate.isStreamable();
    }

    /**
     * Plain negation of the delegate's isLegacy. StandardProfile and HighFrameRateProfile report
     * legacy, so a model on either of them is not modern.
     */
    public boolean isModern()
    {
        return !this.isLegacy();
    }

    /**
     * Needs two things: frame type 1 must be present, and the id must be 453, 454 or 575 or the
     * name must start with WAPP-LSEA, which parseModel maps to 413. For id 560 on FrameRateProfile
     * the first holds at index 1 but the id fails, so the result is false. getModelName is reached
     * only when all three id tests fail.
     */
    public boolean isPlaybackModel()
    {
        return this.findTypeOneIndex() >= 0 && (this.getModelId() == 453 || this.getModelId() == 454 || this.getModelId() == 575 || this.getModelName().startsWith("WAPP-LSEA"));
    }

    /**
     * Compares with the type-one index. A position of -1 also returns true when the profile has no
     * frame type 1.
     */
    public boolean isTypeOne(final int position)
    {
        return this.findTypeOneIndex() == position;
    }

    /**
     * Same rule as isTypeOne, applied to frame type 3.
     */
    public boolean isTypeThree(final int position)
    {
        return this.findTypeThreeIndex() == position;
    }

    @Override
    public boolean hasAlarmInput() {
        return delegate.hasAlarmInput();
    }

    @Override
    public boolean hasAudioOutput() {
        return delegate.hasAudioOutput();
    }

    @Override
    public boolean isSmart() {
        return delegate.isSmart();
    }

    @Override
    public byte[] getCodecIds() {
        return delegate.getCodecIds();
    }

    @Override
    public boolean hasRemote() {
        return delegate.hasRemote();
    }

    @Override
    public byte[] getAudioTypes() {
        return delegate.getAudioTypes();
    }

    @Override
    public boolean hasFisheye() {
        return delegate.hasFisheye();
    }

    @Override
    public boolean hasZoom() {
        return delegate.hasZoom();
    }

    @Override
    public boolean isRotatable() {
        return delegate.isRotatable();
    }

    @Override
    public boolean hasNightMode() {
        return delegate.hasNightMode();
    }

    @Override
    public boolean hasHumanDetect() {
        return delegate.hasHumanDetect();
    }

    @Override
    public boolean isWireless() {
        return delegate.isWireless();
    }

    @Override
    public boolean hasGps() {
        return delegate.hasGps();
    }

    @Override
    public byte[] getTagBytes() {
        return delegate.getTagBytes();
    }

    /**
     * Null and empty arrays both give false, and the array is fetched twice.
     */
    public boolean hasSpeedValues()
    {
        return this.getSpeedValues() != null && this.getSpeedValues().length > 0;
    }

    /**
     * Tests only for null, so an empty but non-null array still counts. FrameRateProfile supplies
     * both arrays.
     */
    public boolean hasFrameRatesOrStreams()
    {
        return this.getFrameRates() != null || this.getStreamIndexes() != null;
    }

    @Override
    public boolean hasStorage() {
        return delegate.hasStorage();
    }

    /**
     * Feeds needsFirmwareCheck. StandardProfile, with type 3 at index 2, and ExtendedProfile, with
     * type 3 at index 1, make it true on their own.
     */
    public boolean hasTypeThreeOrPlayback()
    {
        return this.findTypeThreeIndex() >= 0 || this.isPlaybackModel();
    }

    @Override
    public boolean hasRecording() {
        return delegate.hasRecording();
    }

    @Override
    public boolean hasSd() {
        return delegate.hasSd();
    }

    @Override
    public boolean hasLight() {
        return delegate.hasLight();
    }

    @Override
    public boolean hasFlashLight() {
        return delegate.hasFlashLight();
    }

    @Override
    public boolean hasDoorLock1() {
        return delegate.hasDoorLock1();
    }

    @Override
    public boolean hasDoorLock2() {
        return delegate.hasDoorLock2();
    }

    @Override
    public boolean isAudioOnByDefault() {
        return delegate.isAudioOnByDefault();
    }

    @Override
    public boolean hasStatusQuery() {
        return delegate.hasStatusQuery();
    }

    @Override
    public boolean needsFirmwareCheck() {
        // The only override that adds to the delegate's answer: even when the profile says false,
        // the result is true whenever hasTypeThreeOrPlayback holds. For example, id 201 gets
        // StandardProfile, whose frame types {0, 1, 3} put type 3 at index 2, so this returns
        // true.
        return delegate.needsFirmwareCheck() || this.hasTypeThreeOrPlayback();
    }

    // Maps a model name to its id (0 when unknown or unreadable) and selects the matching capability set
    public int parseModel(final String name)
    {
        // Logs before any check, so a null name shows up in the log as null.
        if (DeviceModel.debugEnabled) {
            Log.d(DeviceModel.logTag, "parseModel(" + name + ")");
        }
        // The name is stored before it is examined, so even a null or unmatched name replaces the
        // previous one.
        this.modelName = name;
        try {
            // A null name makes length() throw NullPointerException, which the catch turns into id
            // 0. An empty name is simply unknown.
            if (this.modelName.length() == 0) {
                this.modelId = 0;
            }
            else if (!this.modelName.startsWith("DWS") && !this.modelName.startsWith("DWH3")) {
                if (this.modelName.startsWith("DWH5")) {
                    // DWH5 is tested after the DWS and DWH3 exclusion and does not start with
                    // DWH3, so a DWH5 name gets 2, not 1.
                    this.modelId = 2;
                }
                else if (this.modelName.startsWith("LC-W2")) {
                    // LC-W2 names get 575, one of the three ids that isPlaybackModel accepts.
                    this.modelId = 575;
                }
                else if (this.modelName.startsWith("LC-RCM")) {
                    // LC-RCM gets 571, which selects PreviewProfile. The later LC-RCS test is a
                    // different prefix, so the two do not overlap.
                    this.modelId = 571;
                }
                else if (this.modelName.startsWith("LC-RDM")) {
                    this.modelId = 572;
                }
                else if (this.modelName.startsWith("LC-REM")) {
                    this.modelId = 573;
                }
                else if (this.modelName.startsWith("LC-RFM")) {
                    this.modelId = 574;
                }
                else if (this.modelName.startsWith("LC-RES")) {
                    this.modelId = 563;
                }
                else if (this.modelName.startsWith("LC-RDS")) {
                    this.modelId = 562;
                }
                else if (this.modelName.startsWith("LC-RCS")) {
                    this.modelId = 561;
                }
                else if (this.modelName.startsWith("LC-RAS")) {
                    this.modelId = 560;
                }
                else if (this.modelName.startsWith("WAPP-RJS")) {
                    this.modelId = 452;
                }
                else if (this.modelName.startsWith("WAPP-RAS")) {
                    this.modelId = 453;
                }
                else if (this.modelName.startsWith("DEV_MODE_WAPPRASL")) {
                    this.modelId = 454;
                }
                else if (this.modelName.startsWith("WAPP-RCS")) {
                    this.modelId = 451;
                }
                else if (this.modelName.startsWith("WAPP-RS")) {
                    this.modelId = 450;
                }
                else if (this.modelName.startsWith("WAPP-PSB")) {
                    this.modelId = 441;
                }
                else if (this.modelName.startsWith("WAPP-PS")) {
                    this.modelId = 440;
                }
                else if (this.modelName.startsWith("WAPP-NS")) {
                    this.modelId = 430;
                }
                else if (this.modelName.startsWith("WAPP-MS")) {
                    // WAPP-MS and WAPP-EMS get different ids, 551 and 552, which createDelegate
                    // maps to the same WappMsProfile.
                    this.modelId = 551;
                }
                else if (this.modelName.startsWith("WAPP-EMS")) {
                    this.modelId = 552;
                }
                else if (this.modelName.startsWith("WAPP-LSEP")) {
                    // From here the WAPP-LS tests run longest prefix first, so WAPP-LSEA1 gets 413
                    // and not the 410 the shorter WAPP-LS test would give. WAPP-PSB before
                    // WAPP-PS, WAPP-JSP and WAPP-JSR before WAPP-JS, and WAPP-QSR and WAPP-ESR
                    // before their shorter forms follow the same rule.
                    this.modelId = 414;
                }
                else if (this.modelName.startsWith("WAPP-LSEA")) {
                    this.modelId = 413;
                }
                else if (this.modelName.startsWith("WAPP-LSE")) {
                    this.modelId = 412;
                }
                else if (this.modelName.startsWith("WAPP-LSC")) {
                    this.modelId = 411;
                }
                else if (this.modelName.startsWith("WAPP-LS")) {
                    this.modelId = 410;
                }
                else if (this.modelName.startsWith("WAPP-EHS")) {
                    this.modelId = 420;
                }
                else if (this.modelName.startsWith("WAPP-EI2R")) {
                    this.modelId = 531;
                }
                else if (this.modelName.startsWith("WAPP-JSP")) {
                    this.modelId = 522;
                }
                else if (this.modelName.startsWith("WAPP-JSR")) {
                    this.modelId = 523;
                }
                else if (this.modelName.startsWith("WAPP-JS")) {
                    this.modelId = 521;
                }
                else if (this.modelName.startsWith("WAPP-QSR")) {
                    this.modelId = 512;
                }
                else if (this.modelName.startsWith("WAPP-QS")) {
                    this.modelId = 513;
                }
                else if (this.modelName.startsWith("WAPP-ESR")) {
                    this.modelId = 511;
                }
                else if (this.modelName.startsWith("WAPP-ES")) {
                    this.modelId = 501;
                }
                else if (this.modelName.startsWith("WAPP-CS")) {
                    this.modelId = 401;
                }
                else if (this.modelName.equals("WAPP")) {
                    // Exact match only: WAPP itself gets 3, while a name such as WAPP-XX matches
                    // no later test and ends at 0.
                    this.modelId = 3;
                }
                else if (this.modelName.equals("DC-X1R")) {
                    // The DC- and DP- names use equals, so a suffixed name such as DC-X1R2 matches
                    // none of them and ends at 0.
                    this.modelId = 542;
                }
                else if (this.modelName.equals("DC-X1")) {
                    this.modelId = 541;
                }
                else if (this.modelName.equals("DC-X2R")) {
                    this.modelId = 544;
                }
                else if (this.modelName.equals("DC-X2")) {
                    this.modelId = 543;
                }
                else if (this.modelName.equals("DC-X1LR")) {
                    this.modelId = 556;
                }
                else if (this.modelName.equals("DC-X1L")) {
                    this.modelId = 555;
                }
                else if (this.modelName.equals("DC-X2LR")) {
                    this.modelId = 558;
                }
                else if (this.modelName.equals("DC-X2L")) {
                    this.modelId = 557;
                }
                else if (this.modelName.equals("DC-X4")) {
                    this.modelId = 559;
                }
                else if (this.modelName.equals("DP-D2R")) {
                    this.modelId = 546;
                }
                else if (this.modelName.equals("DP-D2LR")) {
                    this.modelId = 566;
                }
                else if (this.modelName.equals("DP-D2A")) {
                    this.modelId = 547;
                }
                else if (this.modelName.equals("DP-D2")) {
                    this.modelId = 545;
                }
                else if (this.modelName.equals("DP-D2L")) {
                    this.modelId = 565;
                }
                else if (this.modelName.equals("DP-D1")) {
                    this.modelId = 533;
                }
                else if (this.modelName.equals("DP-D1L")) {
                    this.modelId = 534;
                }
                else if (this.modelName.startsWith("GMAPP3B")) {
                    // The GMAPP3 letter variants are tested before the plain GMAPP3 prefix, so
                    // GMAPP3D1 gets 33, not 31.
                    this.modelId = 32;
                }
                else if (this.modelName.startsWith("GMAPP3D")) {
                    this.modelId = 33;
                }
                else if (this.modelName.startsWith("GMAPP3E")) {
                    this.modelId = 34;
                }
                else if (this.modelName.startsWith("GMAPP3F")) {
                    this.modelId = 35;
                }
                else if (this.modelName.startsWith("GMAPP5")) {
                    this.modelId = 51;
                }
                else if (this.modelName.startsWith("GMAPP4")) {
                    this.modelId = 41;
                }
                else if (this.modelName.startsWith("GMAPP3")) {
                    this.modelId = 31;
                }
                else if (this.modelName.startsWith("GMAPP2")) {
                    this.modelId = 21;
                }
                else if (this.modelName.equals("GMAPP")) {
                    // Only the exact name GMAPP gets 11. A name with an unlisted suffix, such as
                    // GMAPP9, ends at 0.
                    this.modelId = 11;
                }
                else if (this.modelName.startsWith("GMPT3")) {
                    this.modelId = 121;
                }
                else if (this.modelName.startsWith("GMPT2")) {
                    this.modelId = 111;
                }
                else if (this.modelName.equals("GMPT")) {
                    this.modelId = 101;
                }
                else if (!this.modelName.startsWith("OV788") && !this.modelName.equals("RVDP-OAS")) {
                    if (this.modelName.startsWith("HDNVR4")) {
                        this.modelId = 301;
                    }
                    else if (this.modelName.startsWith("HDNVR9")) {
                        this.modelId = 311;
                    }
                    else if (this.modelName.equals("RVDP-DSI")) {
                        this.modelId = 603;
                    }
                    else if (this.modelName.equals("RVDP-HSR")) {
                        this.modelId = 630;
                    }
                    else if (this.modelName.equals("RVDP-EGS")) {
                        this.modelId = 604;
                    }
                    else if (this.modelName.equals("RVDP-OCSRO")) {
                        this.modelId = 650;
                    }
                    else if (this.modelName.equals("RVDP-RASRA")) {
                        this.modelId = 611;
                    }
                    else if (this.modelName.equals("RVDP-RASU")) {
                        this.modelId = 613;
                    }
                    else if (this.modelName.equals("RVDP-RASR")) {
                        this.modelId = 612;
                    }
                    else if (this.modelName.equals("RVDP-RCSRA")) {
                        this.modelId = 622;
                    }
                    else if (this.modelName.equals("RVDP-RCSC")) {
                        this.modelId = 624;
                    }
                    else if (this.modelName.equals("RVDP-RCSR")) {
                        this.modelId = 623;
                    }
                    else if (this.modelName.startsWith("RVDP-RCSU")) {
                        // This prefix test comes before the RVDP-RCS prefix, so RVDP-RCSU2 gets
                        // 621. Exact names such as RVDP-RCSRA are checked earlier, and any other
                        // name starting with RVDP-RCS, such as RVDP-RCSRA2, gets 620.
                        this.modelId = 621;
                    }
                    else if (this.modelName.startsWith("RVDP-RCS")) {
                        this.modelId = 620;
                    }
                    else if (this.modelName.equals("RVDP-RAS")) {
                        this.modelId = 610;
                    }
                    else if (this.modelName.equals("RVDP-JS")) {
                        this.modelId = 601;
                    }
                    else if (this.modelName.equals("RVDP-ES")) {
                        this.modelId = 602;
                    }
                    else if (this.modelName.equals("SAPP-IS")) {
                        this.modelId = 703;
                    }
                    else if (this.modelName.equals("SMH-T1R")) {
                        this.modelId = 801;
                    }
                    else {
                        // A name that passed every test without a match ends here with 0, and
                        // createDelegate leaves the profile as it is.
                        this.modelId = 0;
                    }
                }
                else {
                    // Names starting with OV788, and the exact name RVDP-OAS, get 201, which
                    // selects StandardProfile.
                    this.modelId = 201;
                }
            }
            else {
                // Names starting with DWS or DWH3 skip the whole chain and get 1, which selects
                // DwsProfile.
                this.modelId = 1;
            }
        }
        catch (Exception ex) {
            // The only exception these string calls can raise is NullPointerException for a null
            // name; resetting to 0 lets createDelegate still run.
            this.modelId = 0;
        }
        // Runs for every outcome, including 0, so a known id always swaps the profile before the
        // id is returned.
        this.createDelegate(this.modelId);
        return this.modelId;
    }

}
