/*
 * Rates each article by how often Wikipedia links to it, querying the MediaWiki API in parallel.
 * processRating hands every WikiArticle to a WikiArticleRater, which counts backlinks to its
 * title. It hands every WebArticle to a WebArticleRater, which counts pages that use its URL as an
 * external link. The tasks run on the instance's pool and write into two shared concurrent maps;
 * only after all of them finish are the maps merged and copied into the articles' ratings.
 */
package com.ga.condor.wikisearch.fetcher.rating;

import com.ga.condor.wikisearch.Connection;
import com.ga.condor.wikisearch.model.WikiGraph;
import com.ga.condor.wikisearch.model.node.Article;
import com.ga.condor.wikisearch.model.node.WebArticle;
import com.ga.condor.wikisearch.model.node.WikiArticle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class WikiBacklinkRating extends AbstractRating {

    /**
     * Ten worker threads, made in the constructor and shut down at the end of processRating, so
     * each instance can rate one graph; a later submit would be rejected.
     */
    private final ExecutorService pool;

    public WikiBacklinkRating() {
        pool = Executors.newFixedThreadPool(10);
    }

    @Override
    protected WikiGraph processRating(WikiGraph graph) {
        Collection<Article> nodes = graph.getNodes();
        // Both maps are filled concurrently by the raters. wikiRatings holds wiki backlink counts
        // and webRatings holds external link usage counts. Both become the articles' ratings at the end.
        ConcurrentHashMap<Article, Integer> wikiRatings = new ConcurrentHashMap<>();
        ConcurrentHashMap<Article, Integer> webRatings = new ConcurrentHashMap<>();
        // Hands back futures in the order the tasks finish, so the wait loop below counts
        // completions rather than following the node order.
        CompletionService<Void> completionService = new ExecutorCompletionService<>(pool);
        for ( Article a : nodes ) {
            if ( a instanceof WikiArticle ) {
                final WikiArticleRater rater = new WikiArticleRater(wikiRatings, ((WikiArticle) a));
                completionService.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        rater.run();
                        return null;
                    }
                });
            } else {
                if ( a instanceof WebArticle ) {
                    final WebArticleRater webRater = new WebArticleRater(webRatings, ((WebArticle) a));
                    completionService.submit(new Callable<Void>() {
                        public Void call() throws Exception {
                            webRater.run();
                            return null;
                        }
                    });
                } else {
                    // Any other type, BookArticle included, aborts the rating here; tasks submitted
                    // earlier still run to their end.
                    pool.shutdown();
                    throw new IllegalArgumentException("Unknown type of article: " + a.getClass().getName());
                }
            }
        }
        // Takes exactly nodes.size() results, which matches the tasks submitted because every node
        // either got a task or aborted the loop above. A failed task is printed and skipped; if it
        // threw before its put, its article has no map entry and keeps its old rating.
        for ( int i = 0; i < nodes.size(); i++ ) {
            try {
                Future<Void> future = completionService.take();
                future.get();
                System.out.println("done: " + i + " of " + nodes.size());
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        System.out.println("finished");
        pool.shutdown();
        // The dispatch above puts each article in only one map, so this merge overwrites no key.
        wikiRatings.putAll(webRatings);
        for ( Article a : wikiRatings.keySet() )
            a.setRating(wikiRatings.get(a));
        return graph;
    }

    /**
     * Counts the backlinks to one wiki article's title, 500 per request, following blcontinue
     * until the reply has no query-continue or the count reaches MAX_COUNT.
     */
    private static class WikiArticleRater {

        public static final int MAX_COUNT = 1000;

        private final ConcurrentHashMap<Article, Integer> ratingMap;
        private final WikiArticle article;

        public WikiArticleRater(ConcurrentHashMap<Article, Integer> ratingMap, WikiArticle article) {
            this.ratingMap = ratingMap;
            this.article = article;
        }

        public void run() {
            // Stays -1 if the reply has no backlinks list or the first reply can't be parsed; an
            // error while paging keeps the partial count.
            int count = -1;
            try {
                String requestURL = "http://en.wikipedia.org/w/api.php?action=query&list=backlinks&bllimit=500&format=json&bltitle=" + URLEncoder.encode(article.getName(), "UTF-8");
                JSONObject json = new JSONObject(Connection.receiveJSONFrom(requestURL));
                if ( !json.getJSONObject("query").isNull("backlinks") ) {
                    count = json.getJSONObject("query").getJSONArray("backlinks").length();
                    // The cap is checked before each further page, so the count can pass it by up
                    // to one page: 499 + 499 = 998 is under 1000, and one more page of 500 gives
                    // 1498.
                    while ( !json.isNull("query-continue") && count < MAX_COUNT ) {
                        String blcontinue = json.getJSONObject("query-continue").getJSONObject("backlinks").getString("blcontinue");
                        json = new JSONObject(Connection.receiveJSONFrom(requestURL + "&blcontinue=" + blcontinue));
                        if ( !json.getJSONObject("query").isNull("backlinks") ) {
                            count += json.getJSONObject("query").getJSONArray("backlinks").length();
                        }
                    }
                }
            } catch ( JSONException | UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            ratingMap.put(article, count);
        }
    }

    /**
     * Counts the pages that link to one web article's URL through the exturlusage list, writing
     * into the shared map like the backlink counts.
     */
    private static class WebArticleRater {

        public static final int MAX_COUNT = 1000;

        private final ConcurrentHashMap<Article, Integer> ratingMap;
        private final WebArticle article;

        public WebArticleRater(ConcurrentHashMap<Article, Integer> ratingMap, WebArticle article) {
            this.ratingMap = ratingMap;
            this.article = article;
        }

        public void run() {
            String urlName = article.getUrl().substring(article.getUrl().indexOf("://") + "://".length(), article.getUrl().length());
            int count = -1;
            try {
                String requestURL = "http://en.wikipedia.org/w/api.php?action=query&list=exturlusage&format=json&eulimit=500&euquery=" + URLEncoder.encode(urlName, "UTF-8");
                JSONObject json = new JSONObject(Connection.receiveJSONFrom(requestURL));
                // A reply missing either the query object or its exturlusage list leaves count at
                // -1; otherwise paging follows euoffset under the same MAX_COUNT rule as the
                // backlink rater.
                if ( !(json.isNull("query") || json.getJSONObject("query").isNull("exturlusage")) ) {
                    count = json.getJSONObject("query").getJSONArray("exturlusage").length();
                    while ( !json.isNull("query-continue") && count < MAX_COUNT ) {
                        String euoffset = json.getJSONObject("query-continue").getJSONObject("exturlusage").getString("euoffset");
                        json = new JSONObject(Connection.receiveJSONFrom(requestURL + "&euoffset=" + euoffset));
                        if ( !json.getJSONObject("query").isNull("exturlusage") ) {
                            count += json.getJSONObject("query").getJSONArray("exturlusage").length();
                        }
                    }
                }
            } catch ( JSONException | UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            ratingMap.put(article, count);
        }
    }
}
