package com.calrerio.smart_analysis.photometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ComposerActivity;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.ExperimentsListActivity;
import com.calrerio.smart_analysis.fragments.ComposerWebViewFragment;
import com.calrerio.smart_analysis.fragments.ExecutorFragment;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 15, the method composer: experiments of a category are composed in the page of
 * ComposerWebViewFragment, saved through its "Android" bridge and run in ExecutorActivity. The
 * page's JavaScript does not run here, so the tests call the bridge as the page does. The kit
 * methods the app brings (PredefinedExperiments.json) are run from the same list.
 */
public class ComposerTest extends AnalysisListTest {

    private static final String TYPES = "color:false|cielab:false|absorbance:true|transmittance:false|numerical:true";

    @Test
    public void aComposedMethodIsSavedAndRunsInTheExecutor() {
        ExperimentsListActivity list = openCategory(WINE_ROW, ExperimentsListActivity.class);
        list.findViewById(R.id.addButton).performClick();
        ComposerWebViewFragment.WebAppInterface page = loadedPage();

        page.savePressed(graph(block("b1", "InitializationFragment", "b2"), block("b2", "ReadWhiteFragment", "")),
                "Blank check", true, TYPES, "BLANK-CHECK");

        ComposerExperiment saved = new MainDbDataSource(context).getComposerExperimentsFromDbByExperimentMethodId("BLANK-CHECK");
        assertEquals("Blank check", saved.getExperimentName());
        assertEquals(2, saved.getmExperimentTypeId());
        assertTrue(saved.getmComposerExperiment().contains("ReadWhiteFragment"));

        ExecutorActivity executor = awaitActivity(ExecutorActivity.class, R.id.nextButton);
        ExecutorFragment blocks = (ExecutorFragment) executor.getSupportFragmentManager().findFragmentByTag("ExecutorFragment");
        List<String> flow = new ArrayList<>();
        for (ExperimentBlockFragment block : blocks.getAnalysisFragmentList()) {
            flow.add(block.getBlockId() + ":" + block.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("b1:InitializationFragment", "b2:ReadWhiteFragment"), flow);

        // The run's record, kept from its first step so that it can be resumed, names the method.
        List<AnalysisHistoryRecordDescriptor> runs = new ArrayList<>();
        for (AnalysisHistoryRecordDescriptor record : new MainDbDataSource(context).getAllPartialAnalysisHistoryRecord()) {
            if (record.getComposerExperimentId() == saved.getmId()) {
                runs.add(record);
            }
        }
        assertEquals(1, runs.size());
        assertEquals("Blank check", runs.get(0).getExperimentName());
        assertEquals("BLANK-CHECK", runs.get(0).getExperimentMethodId());
    }

    @Test
    public void aKitMethodOfTheListReachesItsFirstReadingWithItsKitsParameters() {
        ExperimentsListActivity list = openCategory(WINE_ROW, ExperimentsListActivity.class);
        RecyclerView methods = laidOut(list.findViewById(R.id.rvComposerExperiments));
        View method = null;
        for (int i = 0; i < methods.getChildCount(); i++) {
            TextView name = methods.getChildAt(i).findViewById(R.id.composerExperimentName);
            method = "Total acidity".equals(name.getText().toString()) ? methods.getChildAt(i) : method;
        }
        tap(method);

        // The initialization (the form, the dark), then the kit block, run without a kit QR on the
        // parameters of its block: the Total acidity kit's wavelength.
        ExecutorActivity executor = awaitActivity(ExecutorActivity.class, R.id.okButton);
        tap(executor.findViewById(R.id.okButton));
        await("the dark", () -> dialog() == null);
        tap(executor.findViewById(R.id.skipTimerButton));
        ExecutorFragment blocks = (ExecutorFragment) executor.getSupportFragmentManager().findFragmentByTag("ExecutorFragment");
        NumericalAnalysisRootFragment kit = (NumericalAnalysisRootFragment) blocks.getAnalysisFragmentList().get(1);
        await("the kit block", () -> kit.getView() != null && kit.getView().isShown() && dialog() == null);
        assertEquals(620f, executor.getAnalysisLambda(), 0f);

        // One sample, serial; the reference with the holder empty; then the sample is read.
        kit.getView().findViewById(R.id.serialButton).performClick();
        pressDialogButton(R.id.okButton);
        tap(onPage(kit, R.id.nextButton));
        tap(onPage(kit, R.id.okButtonKitAnalysis));
        tap(dialog().findViewById(R.id.okButton));
        await("the request for an empty holder", () -> dialog() != null && dialog().findViewById(android.R.id.button1) != null);
        pressDialogButton(android.R.id.button1);
        await("the reference", () -> dialog() == null);
        int readings = executor.getStepResults().size();
        tap(onPage(kit, R.id.nextButton));
        await("the first reading", () -> executor.getStepResults().size() > readings);
        ExperimentAnalysisData reading = executor.getStepResults().get(readings);
        assertEquals(NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE, reading.getX());
        assertEquals("Sample 1", reading.getSampleName());
    }

    @Test
    public void aMethodWhoseBlocksDoNotFormOneChainIsSavedButNotRun() {
        int methods = new MainDbDataSource(context).getCountSignedInUserComposerExperimentsFromDb(2);
        startComposer();
        ComposerWebViewFragment.WebAppInterface page = loadedPage();

        // b3 follows no block and leads nowhere.
        page.savePressed(graph(block("b1", "InitializationFragment", "b2"), block("b2", "ReadWhiteFragment", ""),
                block("b3", "NoteFragment", "")), "Loose block", true, TYPES, "LOOSE");
        assertEquals(context.getString(R.string.some_experiment_method_blocks_are_not_connected), refusal());

        // Saved again, the method keeps its row; a lone block is no method to run.
        page.savePressed(graph(block("b1", "InitializationFragment", "")), "Loose block", true, TYPES, "LOOSE");
        assertEquals(context.getString(R.string.experiment_method_minimum_flow_error), refusal());

        // Blocks in a chain that does not start with the initialization can't run either.
        page.savePressed(graph(block("b1", "ReadWhiteFragment", "b2"), block("b2", "InitializationFragment", "")),
                "Loose block", true, TYPES, "LOOSE");
        assertEquals(context.getString(R.string.experiment_method_minimum_flow_error), refusal());

        assertEquals(methods + 1, new MainDbDataSource(context).getCountSignedInUserComposerExperimentsFromDb(2));
        assertEquals(1, new MainDbDataSource(context).getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph(
                "Loose block", graph(block("b1", "ReadWhiteFragment", "b2"), block("b2", "InitializationFragment", ""))).size());
        assertTrue(driver.top() instanceof ComposerActivity);
        assertFalse(driver.top().isFinishing());
    }

    @Test
    public void aComposerClosedBeforeItsPageLoadedLetsTheNextOneFinishLoading() {
        startComposer();
        awaitActivity(ComposerActivity.class, R.id.composerWebView).finish();
        driver.settle();

        startComposer();
        loadedPage();
        // The please-wait of the composer on screen is the last dialog shown.
        await("the please-wait to go", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The view of that id shown on top on the kit block's page on screen, or null. */
    private static View onPage(NumericalAnalysisRootFragment kit, int id) {
        ViewPager pages = kit.getView().findViewById(R.id.pager);
        Fragment page = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        return topmost(page.getView(), id);
    }

    /** The composer of a new wine method, as the list's add button opens it. */
    private void startComposer() {
        Intent intent = new Intent(context, ExperimentsListActivity.class).putExtra("categoryInternalId", 2);
        driver.start(intent).findViewById(R.id.addButton).performClick();
    }

    /**
     * The composer page once loaded: the WebView calls onPageFinished, the page answers the
     * fragment's startJSONParsingFromAndroid call with loadingEnded. Returns the bridge.
     */
    private ComposerWebViewFragment.WebAppInterface loadedPage() {
        WebView webView = awaitActivity(ComposerActivity.class, R.id.composerWebView).findViewById(R.id.composerWebView);
        assertEquals("file:///android_asset/htdocs/index.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/htdocs/index.html");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:startJSONParsingFromAndroid('true', 'photometerBlocksInfo.json'"));
        ComposerWebViewFragment.WebAppInterface page = (ComposerWebViewFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.loadingEnded();
        return page;
    }

    /** The message of the dialog that refuses to run the method. */
    private String refusal() {
        await("the refusal", () -> dialogMessage() != null);
        String message = dialogMessage();
        dialog().dismiss();
        return message;
    }

    private static String block(String id, String type, String next) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"params\":\"[]\",\"graphicalParams\":\"{}\",\"bgImageParams\":\"{}\",\"next\":\"" + next + "\"}";
    }

    private static String graph(String... blocks) {
        return "{\"blocks\":[" + String.join(",", blocks) + "]}";
    }
}
