/*
 * Builds the input maps and configuration objects for an EMV card-reader API from a
 * provisioning-configuration JSON string, plus two fixed tables. The parsing methods take the JSON
 * text and walk to the first entry of "processor_profile_config_list". From there they turn DOL
 * name arrays, AID entries and CA public-key entries into library objects. On a JSONException they
 * print the stack trace and return whatever they had collected, never null. The input-map builders
 * pick a device-specific section of the config, copy its keys into an EnumMap, then lay fixed
 * command values over it so those values win. The two static tables are filled once at class load
 * and are handed out directly rather than copied.
 */
package com.pelrovio.admin_rest;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RUAParameterHelper {
    /**
     * Fixed contact AIDs that each carry a TLV string, filled in the static block.
     * getContactAIDWithTLVDataSet returns this same set object, so every caller shares it.
     */
    private static Set<ApplicationIdentifier> sContactAIDWithTLVDataSet = new HashSet<>();
    /**
     * Built-in CA public-key list that getPublicKeys returns for RP350x instead of reading keys
     * from the config. It is one shared ArrayList for all callers.
     */
    private static List<PublicKey> sCommonPublicKeys;
    static {
        // These entries use the seven-argument ApplicationIdentifier constructor, whose last
        // argument is a TLV string. Config-derived contact AIDs use a six-argument form, and
        // contactless AIDs use an eleven-argument form. All eleven entries here share the same TLV
        // string and differ only in the earlier fields.
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000003", "1010", "008C", "008C", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000003", "2010", "008C", "008C", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000003", "3010", "008C", "008C", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000098", "0840", "008C", "008C", "00", "03", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000004", "1010", "0002", "0002", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000004", "3060", "0002", "0002", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000004", "2203", "0002", "0002", "00", "03", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000152", "3010", "0001", "0001", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A000000152", "4010", "0001", "0001", "00", "03", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A00000002501", "0801", "0001", "0001", "00", "01", "9F3303E0F8C8DF82320101"));
        sContactAIDWithTLVDataSet.add(new ApplicationIdentifier("A00000002501", "0802", "0001", "0001", "00", "01", "9F3303E0F8C8DF82320101"));

        // Insertion order here is the order callers see. Each key takes rid, key index, modulus,
        // exponent and checksum in the same order that getPublicKeys reads them from the config.
        sCommonPublicKeys = new ArrayList<>();
        sCommonPublicKeys.add(new PublicKey("A000000333", "03", "B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D", "03", "87F0CD7C0E86F38F89A66F8C47071A8B88586F26"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "03", "C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145", "03", "5ADDF21D09278661141179CBEFF272EA384B13BB"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "04", "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5", "03", "381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "05", "B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597", "03", "EBFA0D5D06D8CE702DA3EAE890701D45E274C845"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "06", "CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F", "03", "F910A1504D5FFB793D94F3B500765E1ABCAD72D9"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "07", "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F", "03", "B4BC56CC4E88324932CBC643D6898F6FE593B172"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "08", "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B", "03", "20D213126955DE205ADC2FD2822BD22DE21CF9A8"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "09", "9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41", "03", "1FF80A40173F52D7D27E0F26A146A1C8CCB29046"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "99", "AB79FCC9520896967E776E64444E5DCDD6E13611874F3985722520425295EEA4BD0C2781DE7F31CD3D041F565F747306EED62954B17EDABA3A6C5B85A1DE1BEB9A34141AF38FCF8279C9DEA0D5A6710D08DB4124F041945587E20359BAB47B7575AD94262D4B25F264AF33DEDCF28E09615E937DE32EDC03C54445FE7E382777", "03", "4ABFFD6B1C51212D05552E431C5B17007D2F5E6D"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "95", "BE9E1FA5E9A803852999C4AB432DB28600DCD9DAB76DFAAA47355A0FE37B1508AC6BF38860D3C6C2E5B12A3CAAF2A7005A7241EBAA7771112C74CF9A0634652FBCA0E5980C54A64761EA101A114E0F0B5572ADD57D010B7C9C887E104CA4EE1272DA66D997B9A90B5A6D624AB6C57E73C8F919000EB5F684898EF8C3DBEFB330C62660BED88EA78E909AFF05F6DA627B", "03", "EE1511CEC71020A9B90443B37B1D5F6E703030F6"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "92", "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F", "03", "429C954A3859CEF91295F663C963E582ED6EB253"));
        sCommonPublicKeys.add(new PublicKey("A000000003", "94", "ACD2B12302EE644F3F835ABD1FC7A6F62CCE48FFEC622AA8EF062BEF6FB8BA8BC68BBF6AB5870EED579BC3973E121303D34841A796D6DCBC41DBF9E52C4609795C0CCF7EE86FA1D5CB041071ED2C51D2202F63F1156C58A92D38BC60BDF424E1776E2BC9648078A03B36FB554375FC53D57C73F5160EA59F3AFC5398EC7B67758D65C9BFF7828B6B82D4BE124A416AB7301914311EA462C19F771F31B3B57336000DFF732D3B83DE07052D730354D297BEC72871DCCF0E193F171ABA27EE464C6A97690943D59BDABB2A27EB71CEEBDAFA1176046478FD62FEC452D5CA393296530AA3F41927ADFE434A2DF2AE3054F8840657A26E0FC617", "03", "C4A3C43CCF87327D136B804160E47D43B60E6E0F"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "EF", "A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F899EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23DCF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22FF7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFFDA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B", "03", "21766EBB0EE122AFB65D7845B73DB46BAB65427A"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "F1", "A0DCF4BDE19C3546B4B6F0414D174DDE294AABBB828C5A834D73AAE27C99B0B053A90278007239B6459FF0BBCD7B4B9C6C50AC02CE91368DA1BD21AAEADBC65347337D89B68F5C99A09D05BE02DD1F8C5BA20E2F13FB2A27C41D3F85CAD5CF6668E75851EC66EDBF98851FD4E42C44C1D59F5984703B27D5B9F21B8FA0D93279FBBF69E090642909C9EA27F898959541AA6757F5F624104F6E1D3A9532F2A6E51515AEAD1B43B3D7835088A2FAFA7BE7", "03", "D8E68DA167AB5A85D8C3D55ECB9B0517A1A5B4BB"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "FA", "A90FCD55AA2D5D9963E35ED0F440177699832F49C6BAB15CDAE5794BE93F934D4462D5D12762E48C38BA83D8445DEAA74195A301A102B2F114EADA0D180EE5E7A5C73E0C4E11F67A43DDAB5D55683B1474CC0627F44B8D3088A492FFAADAD4F42422D0E7013536C3C49AD3D0FAE96459B0F6B1B6056538A3D6D44640F94467B108867DEC40FAAECD740C00E2B7A8852D", "03", "5BED4068D96EA16D2D77E03D6036FC7A160EA99C"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "F8", "A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6DB1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826E1", "03", "F06ECC6D2AAEBF259B7E755A38D9A9B24E2FF3DD"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "F3", "98F0C770F23864C2E766DF02D1E833DFF4FFE92D696E1642F0A88C5694C6479D16DB1537BFE29E4FDC6E6E8AFD1B0EB7EA0124723C333179BF19E93F10658B2F776E829E87DAEDA9C94A8B3382199A350C077977C97AFF08FD11310AC950A72C3CA5002EF513FCCC286E646E3C5387535D509514B3B326E1234F9CB48C36DDD44B416D23654034A66F403BA511C5EFA3", "03", "A69AC7603DAF566E972DEDC2CB433E07E8B01A9A"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "FE", "A653EAC1C0F786C8724F737F172997D63D1C3251C44402049B865BAE877D0F398CBFBE8A6035E24AFA086BEFDE9351E54B95708EE672F0968BCD50DCE40F783322B2ABA04EF137EF18ABF03C7DBC5813AEAEF3AA7797BA15DF7D5BA1CBAF7FD520B5A482D8D3FEE105077871113E23A49AF3926554A70FE10ED728CF793B62A1", "03", "9A295B05FB390EF7923F57618A9FDA2941FC34E0"));
        sCommonPublicKeys.add(new PublicKey("A000000004", "F4", "9E2F74BF4AB521019735BFC7E4CBC56B6F64AFF1ED7B79998EE5B3DFFE23DFC8E2DD0025575AF94DE814264528AF6F8005A538B3D6AE881B350F89595588E51F7423E711109DEC169FDD560602D80EF46E582C8C546C8930394BD534412A88CC9FF4DFC08AE716A595EF1AF7C32EDFCF996433EB3C36BCE093E44E0BDE228E0299A0E358BF28308DB4739815DD09F1E89654CC7CC193E2AC17C4DA335D904B8EC06ACFBDE083F76933C969672E9AFEA3", "03", "BF6B5B9C47134E494571732A4903C935874682B9"));
    }

    /**
     * Reads the "Amount" array under the first profile's "dols" object and maps each string
     * through Parameter.getEnumFromString, keeping array order. For example, a config whose
     * dols.Amount holds two names yields a two-element list. Bad JSON, a missing key or a failing
     * element raises JSONException, which is printed. Elements added before the failure stay in
     * the list, and an empty list comes back if nothing was read.
     */
    public static List<Parameter> getAmountDOLList(String providerConfigJSON) {
        List<Parameter> amountDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject dolJSON = getDOLsFromProvisioningConfig(provisionJSON);
            // getJSONArray throws when "Amount" is absent or not an array, so such a config yields
            // an empty list rather than an exception to the caller.
            JSONArray amountDOLs = dolJSON.getJSONArray("Amount");

            for (int i = 0; i < amountDOLs.length(); i++) {
                // Whatever getEnumFromString returns for a name is added as-is, with no check
                // here.
                amountDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amountDOLList;
    }

    /**
     * Same path and error handling as getAmountDOLList, but reads the "Online" array of the first
     * profile's "dols".
     */
    public static List<Parameter> getOnlineDOLList(String providerConfigJSON) {
        List<Parameter> onlineDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject dolJSON = getDOLsFromProvisioningConfig(provisionJSON);
            // Despite its name, this variable holds the "Online" array.
            JSONArray amountDOLs = dolJSON.getJSONArray("Online");

            for (int i = 0; i < amountDOLs.length(); i++) {
                onlineDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return onlineDOLList;
    }

    /**
     * Same path and error handling as getAmountDOLList, but reads the "Response" array.
     */
    public static List<Parameter> getResponseDOLList(String providerConfigJSON) {
        List<Parameter> responseDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject dolJSON = getDOLsFromProvisioningConfig(provisionJSON);
            JSONArray amountDOLs = dolJSON.getJSONArray("Response");

            for (int i = 0; i < amountDOLs.length(); i++) {
                responseDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseDOLList;
    }

    /**
     * Same path and error handling as getAmountDOLList, but reads the "ContactlessOnline" array.
     */
    public static List<Parameter> getContactlessOnlineDOLList(String providerConfigJSON) {
        List<Parameter> onlineDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject dolJSON = getDOLsFromProvisioningConfig(provisionJSON);
            JSONArray amountDOLs = dolJSON.getJSONArray("ContactlessOnline");

            for (int i = 0; i < amountDOLs.length(); i++) {
                onlineDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return onlineDOLList;
    }

    /**
     * Same path and error handling as getAmountDOLList, but reads the "ContactlessResponse" array.
     */
    public static List<Parameter> getContactlessResponseDOLList(String providerConfigJSON) {
        List<Parameter> responseDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject dolJSON = getDOLsFromProvisioningConfig(provisionJSON);
            JSONArray amountDOLs = dolJSON.getJSONArray("ContactlessResponse");

            for (int i = 0; i < amountDOLs.length(); i++) {
                responseDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseDOLList;
    }

    /**
     * Shared by the five DOL readers. Only index 0 of "processor_profile_config_list" is used, so
     * later profiles are ignored. An empty array or a missing "dols" throws JSONException, which
     * each caller catches.
     */
    private static JSONObject getDOLsFromProvisioningConfig(JSONObject provisioningConfig) throws JSONException {
        return provisioningConfig.getJSONArray("processor_profile_config_list")
                .getJSONObject(0)
                .getJSONObject("dols");
    }

    /**
     * Unlike the other DOL readers, this takes "MagStripe" from the top level of the config, not
     * from the profile's "dols" object. The config shape it expects therefore differs from theirs.
     */
    public static List<Parameter> getMagStripeDOLList(String providerConfigJSON) {
        List<Parameter> magStripeDOLList = new ArrayList<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONArray amountDOLs = provisionJSON.getJSONArray("MagStripe");

            for (int i = 0; i < amountDOLs.length(); i++) {
                magStripeDOLList.add(Parameter.getEnumFromString(amountDOLs.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return magStripeDOLList;
    }

    /**
     * Builds contact AIDs from the first profile's "aids" object, key "contact_list". Each element
     * must supply all six string fields read below. If one is missing, JSONException ends the loop
     * and the AIDs built so far are returned.
     */
    public static Set<ApplicationIdentifier> getContactAIDSet(DeviceType aDeviceType, String providerConfigJSON) {
        Set<ApplicationIdentifier> aidSet = new HashSet<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject aidsJSON = getAIDsFromProvisioningConfig(provisionJSON);
            JSONArray contactAIDs = aidsJSON.getJSONArray("contact_list");
            JSONObject singleAIDJSON;
            ApplicationIdentifier aid;
            for (int i = 0; i < contactAIDs.length(); i++) {
                singleAIDJSON = contactAIDs.getJSONObject(i);
                // The six-argument constructor carries no limits, terminal capabilities or TLV
                // data, unlike the contactless entries built below.
                aid = new ApplicationIdentifier(
                        singleAIDJSON.getString("rid"),
                        singleAIDJSON.getString("pix"),
                        singleAIDJSON.getString("terminal_application_version"),
                        singleAIDJSON.getString("lowest_supported_icc_application_version"),
                        singleAIDJSON.getString("priority_index"),
                        singleAIDJSON.getString("application_selection_flags"));
                // The result is a HashSet, so callers get no guaranteed iteration order.
                aidSet.add(aid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aidSet;
    }

    /**
     * Returns the static set itself, not a copy. Adding or removing elements through the result
     * changes it for every later caller.
     */
    public static Set<ApplicationIdentifier> getContactAIDWithTLVDataSet() {
        return sContactAIDWithTLVDataSet;
    }

    /**
     * Same source path and error handling as getContactAIDSet, but reads "contactless_list". Each
     * element needs eleven string fields: the six contact fields plus floor limit, CVM limit,
     * transaction limit, terminal capabilities and TLV data.
     */
    public static Set<ApplicationIdentifier> getContactlessAIDSet(DeviceType aDeviceType, String providerConfigJSON) {
        Set<ApplicationIdentifier> aidSet = new HashSet<>();
        try {
            JSONObject provisionJSON = new JSONObject(providerConfigJSON);
            JSONObject aidsJSON = getAIDsFromProvisioningConfig(provisionJSON);
            // Despite its name, this variable holds the contactless list.
            JSONArray contactAIDs = aidsJSON.getJSONArray("contactless_list");
            JSONObject singleAIDJSON;
            ApplicationIdentifier aid;
            for (int i = 0; i < contactAIDs.length(); i++) {
                singleAIDJSON = contactAIDs.getJSONObject(i);
                // Field order must match the eleven-argument constructor. A missing field in any
                // element stops the loop, leaving only the earlier elements in the set.
                aid = new ApplicationIdentifier(
                        singleAIDJSON.getString("rid"),
                        singleAIDJSON.getString("pix"),
                        singleAIDJSON.getString("terminal_application_version"),
                        singleAIDJSON.getString("lowest_supported_icc_application_version"),
                        singleAIDJSON.getString("priority_index"),
                        singleAIDJSON.getString("application_selection_flags"),
                        singleAIDJSON.getString("floor_limit"),
                        singleAIDJSON.getString("cvm_limit"),
                        singleAIDJSON.getString("txn_limit"),
                        singleAIDJSON.getString("term_caps"),
                        singleAIDJSON.getString("tlv_data"));
                aidSet.add(aid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aidSet;
    }

    /**
     * AID counterpart of getDOLsFromProvisioningConfig, with the same rule: only profile index 0
     * is read.
     */
    private static JSONObject getAIDsFromProvisioningConfig(JSONObject provisioningConfig) throws JSONException {
        return provisioningConfig.getJSONArray("processor_profile_config_list")
                .getJSONObject(0)
                .getJSONObject("aids");
    }

    /**
     * For RP350x the config is never parsed, so even a null or malformed string returns the shared
     * static list. Every other device type reads "public_keys" from the first profile into a new
     * list. Keys built before a JSONException are kept.
     */
    public static List<PublicKey> getPublicKeys(DeviceType aDeviceType, String providerConfigJSON) {
        if (aDeviceType == DeviceType.RP350x) {
            return sCommonPublicKeys;
        } else {
            List<PublicKey> publicKeys = new ArrayList<>();
            try {
                JSONObject provisionJSON = new JSONObject(providerConfigJSON);
                // "public_keys" sits directly on the profile object, not under "aids" or "dols".
                JSONArray publicKeysArray = provisionJSON.getJSONArray("processor_profile_config_list")
                        .getJSONObject(0)
                        .getJSONArray("public_keys");

                JSONObject singleKeyJSON;
                PublicKey publicKey;
                for (int i = 0; i < publicKeysArray.length(); i++) {

                        singleKeyJSON = publicKeysArray.getJSONObject(i);
                        // Each key needs five string fields in this order, matching the order used
                        // for the static table. A missing one ends the loop through the catch.
                        publicKey = new PublicKey(
                                singleKeyJSON.getString("rid"),
                                singleKeyJSON.getString("ca_public_key_index"),
                                singleKeyJSON.getString("public_key"),
                                singleKeyJSON.getString("exponent_of_public_key"),
                                singleKeyJSON.getString("checksum"));

                    publicKeys.add(publicKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return publicKeys;
        }
    }

    /**
     * Decides whether PIN-block parameters are added to the start-transaction map. RP450c follows
     * the tips flag, while RP750x, MOBY8500 and MOBY9500 always return true. Every other device
     * type returns false; for example, RP350x never gets PIN-block fields.
     */
    private static boolean canSupportPin(DeviceType aDeviceType, boolean aIsTipsOrNoTips) {
        switch (aDeviceType){
            case RP450c:
                return aIsTipsOrNoTips;
            case RP750x:
            case MOBY8500:
            case MOBY9500:
                return true;
            default:
                return false;
        }
    }

    /**
     * Part of an overload chain: this form passes transaction number 0, and the next form passes
     * SALE.
     */
    public static Map<Parameter, Object> getStartTransactionInputMap(DeviceType aDeviceType, String providerConfigJSON, boolean aIsUSQuickChip, boolean aIsTipsOrNoTips, long aAmount, boolean aIncludeDOL) {
        return getStartTransactionInputMap(aDeviceType, providerConfigJSON, aIsUSQuickChip, aIsTipsOrNoTips, aAmount, aIncludeDOL, 0);
    }

    /**
     * Defaults the type to SALE, so the refund overrides in the full builder are not applied.
     */
    public static Map<Parameter, Object> getStartTransactionInputMap(DeviceType aDeviceType, String providerConfigJSON, boolean aIsUSQuickChip, boolean aIsTipsOrNoTips, long aAmount, boolean aIncludeDOL, int aTransNumber) {
        return getStartTransactionInputMap(aDeviceType, providerConfigJSON, aIsUSQuickChip, aIsTipsOrNoTips, aAmount, aIncludeDOL, aTransNumber, TransactionType.SALE);
    }

    /**
     * Works in two stages. First it copies every key of a device-specific config section into an
     * EnumMap, then it puts fixed values. Because put replaces, the fixed entries (Command, both
     * amounts, time, date and the conditional ones) win over any config key that maps to the same
     * Parameter. If the config fails to parse, only the config stage stops early. The fixed
     * entries follow the catch and are still added.
     */
    public static Map<Parameter, Object> getStartTransactionInputMap(DeviceType aDeviceType, String providerConfigJSON, boolean aIsUSQuickChip, boolean aIsTipsOrNoTips, long aAmount, boolean aIncludeDOL, int aTransNumber, TransactionType aTransactionType) {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);
        try {
            JSONObject paramJSON = new JSONObject(providerConfigJSON);
            JSONObject rootParamJSON = new JSONObject();
            // RP750x, MOBY9500 and MOBY8500 share the "Moby8500" section, and RP350x has its own.
            // Every other device type, including RP450c, reads the "Moby5500" section.
            if(aDeviceType == DeviceType.RP750x ||
                aDeviceType == DeviceType.MOBY9500  ||
                aDeviceType == DeviceType.MOBY8500) {
                rootParamJSON = paramJSON.getJSONObject("Moby8500EMVStartTransactionParameters");
            } else if(aDeviceType == DeviceType.RP350x) {
                rootParamJSON = paramJSON.getJSONObject("RP350EMVStartTransactionParameters");
            } else {
                rootParamJSON = paramJSON.getJSONObject("Moby5500EMVStartTransactionParameters");
            }
            JSONObject rootParamJSON2 = rootParamJSON;
            // names() lists the section's keys. Each value is stored with its raw JSON type, such
            // as String or Integer, without conversion.
            for(int index = 0; index < rootParamJSON2.names().length(); index++) {
                parameterMap.put(Parameter.getEnumFromString(rootParamJSON2.names().getString(index)),
                        rootParamJSON2.get(rootParamJSON2.names().getString(index)));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // New formatters are built on every call and use the JVM default time zone. For example,
        // 14:05:09 formats as "140509".
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMdd");

        parameterMap.put(Parameter.Command, Command.EMVStartTransaction);
        // Zero-padded to at least 12 decimal digits, so 1234 gives "000000001234". The width is a
        // minimum only, so an amount with more than 12 digits comes out longer.
        parameterMap.put(Parameter.AmountAuthorizedNumeric, String.format("%012d", aAmount));
        // Hex form of the same amount, padded to 8 digits: 1234 (0x4D2) gives "000004D2". Amounts
        // above 0xFFFFFFFF give more than 8 digits, and a negative long prints as 16 hex digits of
        // its two's complement.
        parameterMap.put(Parameter.AmountAuthorizedBinary, String.format("%08X", aAmount));
        parameterMap.put(Parameter.TransactionTime, timeFormatter.format(new Date()));
        parameterMap.put(Parameter.TransactionDate, dateFormatter.format(new Date()));

        // For REFUND, any TransactionType from the config is replaced and GenerateACControl is
        // set. SALE leaves the config's values in place.
        if (aTransactionType == TransactionType.REFUND) {
            parameterMap.remove(Parameter.TransactionType);
            parameterMap.put(Parameter.TransactionType, "20");
            parameterMap.put(Parameter.GenerateACControl, "02");
        }

        // The RP450c tips path. canSupportPin also returns true in this case, so the PIN-block
        // fields below are added as well.
        if (DeviceType.RP450c == aDeviceType ) {
            if(aIsTipsOrNoTips == true)
            {
                parameterMap.put(Parameter.EnablePinOnGlass, "000F"); //Enabling Manual PIN Entry
                parameterMap.put(Parameter.P2Field, "04");
            }
        }

        // Set only when the flag is true. Otherwise any value copied from the config is left
        // untouched.
        if(aIsUSQuickChip) {
            parameterMap.put(Parameter.EnableUSQuickChipMode, "01");
        }

        // Both PIN-block fields are added together or not at all. Which happens depends on device
        // type and the tips flag, as canSupportPin decides.
        if(canSupportPin(aDeviceType, aIsTipsOrNoTips)) {
            parameterMap.put(Parameter.OnlinePINBlockFormat, "03");
            parameterMap.put(Parameter.OnlinePINBlockKeyLocator, "00010001");
        }

        // Added only on request. When false, a DOLFormat value from the config, if present,
        // remains.
        if(aIncludeDOL) {
            parameterMap.put(Parameter.DOLFormat, "01");
        }
        return parameterMap;
    }

    /**
     * Passes false for the sensitive-data flag.
     */
    public static Map<Parameter, Object> getTransactionDataInputMap(DeviceType aDeviceType, String providerConfigJSON) {
        return getTransactionDataInputMap(aDeviceType, providerConfigJSON, false);
    }

    /**
     * Same copy-then-overlay pattern as the start-transaction builder, using the
     * "...EMVTransactionDataParameters" sections with the same device mapping. The overlay sets
     * Command and replaces the three terminal action codes with fixed ten-character strings,
     * whatever the config held for them.
     */
    public static Map<Parameter, Object> getTransactionDataInputMap(DeviceType aDeviceType, String providerConfigJSON, boolean aIncludeSensitiveData) {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);
        try {
            JSONObject paramJSON = new JSONObject(providerConfigJSON);
            JSONObject rootParamJSON = new JSONObject();
            if(aDeviceType == DeviceType.RP750x ||
                    aDeviceType == DeviceType.MOBY9500  ||
                    aDeviceType == DeviceType.MOBY8500) {
                rootParamJSON = paramJSON.getJSONObject("Moby8500EMVTransactionDataParameters");
            }else if(aDeviceType == DeviceType.RP350x){
                rootParamJSON = paramJSON.getJSONObject("RP350EMVTransactionDataParameters");
            }
            else {
                rootParamJSON = paramJSON.getJSONObject("Moby5500EMVTransactionDataParameters");
            }
            JSONObject rootParamJSON2 = rootParamJSON;
            for(int index = 0; index < rootParamJSON2.names().length(); index++) {
                parameterMap.put(Parameter.getEnumFromString(rootParamJSON2.names().getString(index)),
                        rootParamJSON2.get(rootParamJSON2.names().getString(index)));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        parameterMap.put(Parameter.Command, Command.EMVTransactionData);
        parameterMap.put(Parameter.TerminalActionCodeDefault, "0000000000");
        parameterMap.put(Parameter.TerminalActionCodeDenial, "0000000000");
        parameterMap.put(Parameter.TerminalActionCodeOnline, "0000000000");

        return parameterMap;
    }

    /**
     * Same copy-then-overlay pattern with the "...EMVTransactionCompleteParameters" sections. Only
     * Command is laid over the config values.
     */
    public static Map<Parameter, Object> getCompleteTransactionInputMap(DeviceType aDeviceType, String providerConfigJSON) {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);

        try {
            JSONObject paramJSON = new JSONObject(providerConfigJSON);
            JSONObject rootParamJSON = new JSONObject();
            if(aDeviceType == DeviceType.RP750x ||
                    aDeviceType == DeviceType.MOBY9500  ||
                    aDeviceType == DeviceType.MOBY8500) {
                rootParamJSON = paramJSON.getJSONObject("Moby8500EMVTransactionCompleteParameters");
            } else if(aDeviceType == DeviceType.RP350x){
                rootParamJSON = paramJSON.getJSONObject("RP350EMVTransactionCompleteParameters");
            }

            else {
                rootParamJSON = paramJSON.getJSONObject("Moby5500EMVTransactionCompleteParameters");
            }
            JSONObject rootParamJSON2 = rootParamJSON;
            for(int index = 0; index < rootParamJSON2.names().length(); index++) {
                parameterMap.put(Parameter.getEnumFromString(rootParamJSON2.names().getString(index)),
                        rootParamJSON2.get(rootParamJSON2.names().getString(index)));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        parameterMap.put(Parameter.Command, Command.EMVCompleteTransaction);
        return parameterMap;
    }

    /**
     * Builds a one-key map of Command and the AID. It throws IllegalArgumentException for a null
     * identifier, a null AID or an empty AID. Command is put before that check, but a throw
     * discards the map, so callers never see a partial result.
     */
    public static Map<Parameter, Object> getFinalApplicationSelectionInputMap(ApplicationIdentifier identifier) {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);

        parameterMap.put(Parameter.Command, Command.EMVFinalApplicationSelection);

        if (identifier == null || identifier.getAID() == null || identifier.getAID().isEmpty()) {
            throw new IllegalArgumentException("EMV application selection requires a reader-provided AID");
        }
        parameterMap.put(Parameter.ApplicationIdentifier, identifier.getAID());
        return parameterMap;
    }

    /**
     * Needs no config: the map holds only the stop command.
     */
    public static Map<Parameter, Object> getTransactionStopInputMap() {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);

        parameterMap.put(Parameter.Command, Command.EMVTransactionStop);
        return parameterMap;
    }

    /**
     * Needs no config: the map holds only the resume command.
     */
    public static Map<Parameter, Object> getTransactionResumeInputMap() {
        Map<Parameter, Object> parameterMap = new EnumMap<>(Parameter.class);

        parameterMap.put(Parameter.Command, Command.EMVResumeTransaction);
        return parameterMap;
    }

    /**
     * Shortest overload, with quick chip off and tips off. Through the chain it ends with
     * transaction number 0 and SALE. With tips off, an RP450c gets neither PIN-on-glass nor
     * PIN-block fields.
     */
    public static Map<Parameter, Object> getStartTransactionInputMap(DeviceType aDeviceType, String providerConfigJSON, long aAmount, boolean aIncludeDOL) {
        return getStartTransactionInputMap(aDeviceType, providerConfigJSON, false, false, aAmount, aIncludeDOL);
    }
}
