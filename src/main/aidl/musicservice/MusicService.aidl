package musicservice;

interface MusicService {
    void performAction(String action);
    String query(String action);
}
