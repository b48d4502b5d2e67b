/*
 * Caller's hook that receives the finished card XML or error XML.
 */
package fr.beldarel.bibliothequesmartvitale;

public interface SmartVitaleCallBack {
    void OnExtractionFinished(String result);
}
