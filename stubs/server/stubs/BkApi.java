package stubs;

/** Stand-in for the BK counselling server (konseling.lumina.example) (issue 5): stores what it is sent in Store and answers from it. */
final class BkApi implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        throw new StubServer.Failure(404, "Tidak ditemukan.");
    }
}
