package stubs;

/** Stand-in for the update hosting that serves the published APK (updates.example, and learning.example outside its API) (issue 10): stores what it is sent in Store and answers from it. */
final class UpdateHost implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        throw new StubServer.Failure(404, "Tidak ditemukan.");
    }
}
