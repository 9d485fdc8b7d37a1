/*
 * Names the screens that can be reported to analytics; one is defined.
 */
package app.base.constant.types;

public enum AnalyticsScreen {
    FeedArticleView
}
