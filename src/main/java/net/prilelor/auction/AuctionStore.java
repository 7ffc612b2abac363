/*
 * Stores an auction house in SQLite. A listing moves through string states such as LIST_PREPARED,
 * FEE_PAID, ACTIVE, WITHDRAWING, CHARGED, SOLD, RETURNED and VOID. Sales and returns turn it into
 * pending deliveries of the stored item bytes and pending payments in cents, and each changing
 * method adds an audit row. Every public method synchronizes on the instance and shares one
 * connection. Changes run through tx, and most follow a compare-and-set pattern: an UPDATE guarded
 * by the expected state, where zero changed rows means false and no audit.
 */
package net.prilelor.auction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AuctionStore implements AutoCloseable{
/**
 * The single connection used by every method; the synchronized methods keep two threads from using
 * it at once.
 */
private final Connection db;
/**
 * Price and fee are cents, tax is hundredths of a percent, and created and expires are epoch
 * milliseconds compared with System.currentTimeMillis.
 */
public record Listing(long id,String seller,String name,byte[]item,String material,String label,String category,
long price,long created,long expires,String state,String buyer,long fee,int tax){}
public record Delivery(long id,String owner,long listing,byte[]item,String reason,String state){}
/**
 * The reference column is UNIQUE, so a given sale or fee refund can be recorded as a payment only
 * once; a second insert throws and rolls back its transaction.
 */
public record Payment(long id,String owner,long amount,String state,String reference){}
/**
 * Lets transaction bodies throw SQLException, which Supplier cannot.
 */
@FunctionalInterface private interface Work<T>{T run()throws SQLException;}
public AuctionStore(Path file)throws Exception{
Files.createDirectories(file.toAbsolutePath().getParent());Class.forName("org.sqlite.JDBC");
db=DriverManager.getConnection("jdbc:sqlite:"+file.toAbsolutePath());
try(Statement statement=db.createStatement()){
// Waits up to 3000 ms for a lock held by another connection instead of failing at once.
statement.execute("PRAGMA busy_timeout=3000");
statement.execute("PRAGMA journal_mode=WAL");
statement.execute("PRAGMA synchronous=FULL");
statement.execute("PRAGMA foreign_keys=ON");
try(ResultSet result=statement.executeQuery("PRAGMA user_version")){
// A new file reports 0 and version 1 is accepted; anything higher stops startup.
if(result.next()&&result.getInt(1)>1)throw new SQLException("The database version is newer than this plugin.");
}
statement.execute("CREATE TABLE IF NOT EXISTS listings(id INTEGER PRIMARY KEY AUTOINCREMENT,seller TEXT NOT NULL,name TEXT NOT NULL,item BLOB NOT NULL,material TEXT NOT NULL,label TEXT NOT NULL,search_key TEXT NOT NULL,category TEXT NOT NULL,price INTEGER NOT NULL CHECK(price>0),created INTEGER NOT NULL,expires INTEGER NOT NULL,state TEXT NOT NULL,buyer TEXT,fee INTEGER NOT NULL,tax INTEGER NOT NULL)");
// UNIQUE(owner,listing) allows at most one delivery per owner and listing, so a repeated sale or
// return insert fails instead of duplicating the item.
statement.execute("CREATE TABLE IF NOT EXISTS deliveries(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,listing INTEGER NOT NULL REFERENCES listings(id),item BLOB NOT NULL,reason TEXT NOT NULL,state TEXT NOT NULL,UNIQUE(owner,listing))");
statement.execute("CREATE TABLE IF NOT EXISTS payments(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,amount INTEGER NOT NULL CHECK(amount>=0),state TEXT NOT NULL,reference TEXT NOT NULL UNIQUE)");
statement.execute("CREATE TABLE IF NOT EXISTS audit(id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER NOT NULL,actor TEXT NOT NULL,listing INTEGER,action TEXT NOT NULL,detail TEXT NOT NULL)");
statement.execute("CREATE TABLE IF NOT EXISTS notifications(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,text TEXT NOT NULL,seen INTEGER NOT NULL DEFAULT 0)");
statement.execute("CREATE TABLE IF NOT EXISTS names(uuid TEXT PRIMARY KEY,name TEXT NOT NULL)");
statement.execute("CREATE INDEX IF NOT EXISTS listing_state ON listings(state,expires)");
statement.execute("CREATE INDEX IF NOT EXISTS listing_owner ON listings(seller,state)");
statement.execute("CREATE INDEX IF NOT EXISTS delivery_owner ON deliveries(owner,state)");
statement.execute("CREATE INDEX IF NOT EXISTS payment_state ON payments(state,id)");
statement.execute("CREATE INDEX IF NOT EXISTS notice_owner ON notifications(owner,seen,id)");
statement.execute("CREATE INDEX IF NOT EXISTS audit_actor ON audit(actor,id)");
statement.execute("CREATE INDEX IF NOT EXISTS audit_listing ON audit(listing,id)");
// Stamped only after every table and index exists.
statement.execute("PRAGMA user_version=1");
}catch(SQLException|RuntimeException ex){try{db.close();}catch(SQLException close){ex.addSuppressed(close);}throw ex;}}
/**
 * Binds parameters 1-based, with byte arrays going through setBytes for the BLOB columns; the
 * caller must close the returned statement.
 */
private PreparedStatement statement(String sql,Object...args)throws SQLException{
PreparedStatement statement=db.prepareStatement(sql);
for(int i=0;i<args.length;i++){Object value=args[i];if(value instanceof byte[]bytes)statement.setBytes(i+1,bytes);else statement.setObject(i+1,value);}
return statement;
}
private int update(String sql,Object...args)throws SQLException{try(PreparedStatement statement=statement(sql,args)){return statement.executeUpdate();}}
/**
 * Reads the first column of the first row, and gives 0 when there is no row.
 */
private long scalar(String sql,Object...args)throws SQLException{try(PreparedStatement statement=statement(sql,args);ResultSet result=statement.executeQuery()){return result.next()?result.getLong(1):0;}}
// Runs the work in a write transaction, rolling back on any failure.
private <T>T tx(Work<T>work)throws SQLException{
// BEGIN IMMEDIATE takes the write lock up front, so counts and states read inside the work cannot
// change before COMMIT. The work must not call another tx method, because SQLite rejects a nested
// BEGIN.
try(Statement statement=db.createStatement()){
statement.execute("BEGIN IMMEDIATE");
try{T result=work.run();statement.execute("COMMIT");return result;}
catch(SQLException|RuntimeException ex){try{statement.execute("ROLLBACK");}catch(SQLException rollback){ex.addSuppressed(rollback);}throw ex;}
}}
/**
 * Maps the current row by column name, so any query passed here must select every listings column.
 */
private static Listing listing(ResultSet result)throws SQLException{
return new Listing(result.getLong("id"),result.getString("seller"),result.getString("name"),result.getBytes("item"),
result.getString("material"),result.getString("label"),result.getString("category"),result.getLong("price"),
result.getLong("created"),result.getLong("expires"),result.getString("state"),result.getString("buyer"),
result.getLong("fee"),result.getInt("tax"));}
public synchronized Listing get(long id)throws SQLException{
try(PreparedStatement s=statement("SELECT * FROM listings WHERE id=?",id);ResultSet r=s.executeQuery())
{return r.next()?listing(r):null;}}
/**
 * Inside one transaction, checks the seller's open-listing limit and a global cap of 10000 open
 * listings, then inserts in LIST_PREPARED with a folded search key. With limit 5 and five open
 * listings, it throws IllegalArgumentException and nothing is written.
 */
public synchronized long create(String seller,String name,byte[]item,String material,String label,String category,
long price,long created,long expires,int limit,long fee,int tax)throws SQLException{
return tx(()->{
if(count(seller)>=limit)throw new IllegalArgumentException("Your active listing limit is reached ("+limit+").");
if(scalar("SELECT COUNT(*) FROM listings WHERE state NOT IN ('SOLD','RETURNED','VOID')")>=10000)throw new IllegalArgumentException("The auction house is at capacity.");
update("INSERT INTO listings(seller,name,item,material,label,search_key,category,price,created,expires,state,fee,tax) VALUES(?,?,?,?,?,?,?,?,?,?,'LIST_PREPARED',?,?)",
seller,name,item,material,label,fold(label+" "+material),category,price,created,expires,fee,tax);
// last_insert_rowid is per connection, so it returns this insert's id.
long id=scalar("SELECT last_insert_rowid()");
audit(seller,id,"LIST_PREPARED","price="+price+" cents; material="+material);
return id;});}
/**
 * Counts every non-terminal state, so held listings such as LIST_PREPARED or WITHDRAWING count
 * toward the limit.
 */
public synchronized int count(String seller)throws SQLException{return (int)scalar("SELECT COUNT(*) FROM listings WHERE seller=? AND state NOT IN ('SOLD','RETURNED','VOID')",seller);}
/**
 * Moves id from one state to another only if it is currently in from; returns false for a missing
 * row or any other state.
 */
public synchronized boolean transition(long id,String from,String to,String actor)throws SQLException{
return tx(()->{int changed=update("UPDATE listings SET state=? WHERE id=? AND state=?",to,id,from);if(changed!=1)return false;audit(actor,id,to,"previous="+from);return true;});}
public synchronized boolean reserve(long id,String buyer,long now)throws SQLException{
// Uses the price read just now as the expected price, and returns false if the listing does not
// exist.
Listing item=get(id);return item!=null&&reserve(id,buyer,now,item.price());}
public synchronized boolean reserve(long id,String buyer,long now,long expectedPrice)throws SQLException{
// Reserves only an ACTIVE, unexpired listing not owned by the buyer at the expected price. If the
// buyer saw 500, the seller edits to 900, and reserve passes 500, zero rows change and it returns
// false.
return tx(()->{int changed=update("UPDATE listings SET state='WITHDRAWING',buyer=? WHERE id=? AND state='ACTIVE' AND expires>? AND seller<>? AND price=?",buyer,id,now,buyer,expectedPrice);if(changed!=1)return false;audit(buyer,id,"WITHDRAWING","purchase reservation");return true;});}
public synchronized boolean edit(long id,String seller,long oldPrice,long oldExpires,long price,long expires,long now)throws SQLException{
// the new expiry may lie at most 31 days ahead
if(price<=0||price>1_000_000_000_000L||expires<=now||expires>now+31*24*3_600_000L)throw new IllegalArgumentException("Invalid price or expiry.");
// The update also matches the old price and expiry, so a concurrent edit or reservation makes it
// return false rather than overwrite.
return tx(()->{int changed=update("UPDATE listings SET price=?,expires=? WHERE id=? AND seller=? AND state='ACTIVE' AND expires>? AND price=? AND expires=?",price,expires,id,seller,now,oldPrice,oldExpires);if(changed!=1)return false;audit(seller,id,"LIST_EDIT","price="+oldPrice+"->"+price+"; expires="+oldExpires+"->"+expires);return true;});}
public synchronized void release(long id)throws SQLException{
// Puts a WITHDRAWING listing back to ACTIVE and clears the buyer; the audit row is written even if
// no row was in WITHDRAWING.
tx(()->{update("UPDATE listings SET state='ACTIVE',buyer=NULL WHERE id=? AND state='WITHDRAWING'",id);
audit("system",id,"PAYMENT_REJECTED","Vault rejected / administrator confirmed");return null;});}
public synchronized void finishSale(long id)throws SQLException{
// Acts only on CHARGED; for any other state or a missing row it returns without changes, so a
// repeated call after SOLD does nothing.
tx(()->{Listing item=get(id);if(item==null||!item.state.equals("CHARGED"))return null;
if(item.buyer==null)throw new SQLException("CHARGED without buyer");
update("INSERT INTO deliveries(owner,listing,item,reason,state) VALUES(?,?,?,'SATIN_ALMA','PENDING')",item.buyer,id,item.item);
// tax is given in hundredths of a percent
long net=item.price-(item.price*item.tax/10_000); update("INSERT INTO payments(owner,amount,state,reference) VALUES(?,?,'PENDING',?)",item.seller,net,"sale:"+id);
// From the net above: price 10000 with tax 500 deducts 10000*500/10000 = 500, giving 9500. Long
// division truncates, so a fractional cent of tax stays with the seller.
update("UPDATE listings SET state='SOLD' WHERE id=?",id);
audit(item.buyer,id,"SOLD","seller="+item.seller+"; price="+item.price+"; net="+net);
// Formats net cents as dollars, so 9500 becomes "95.00"; Locale.ROOT keeps the dot as decimal
// separator.
update("INSERT INTO notifications(owner,text) VALUES(?,?)",item.seller,"#"+id+" "+item.label+" sold. Net amount: "+String.format(Locale.ROOT,"%.2f",net/100.0)+" $. Check /ah info for payment status.");return null;});}
public synchronized boolean returnItem(long id,String actor,String reason,long now,boolean force)throws SQLException{
// Only ACTIVE listings return. Without force the actor must be the seller, and expiry is not
// checked, so the seller may pull an unexpired listing.
return tx(()->{Listing item=get(id);if(item==null||!item.state.equals("ACTIVE")||!force&&!item.seller.equals(actor))return false;
update("INSERT INTO deliveries(owner,listing,item,reason,state) VALUES(?,?,?,?,'PENDING')",item.seller,id,item.item,reason);
update("UPDATE listings SET state='RETURNED' WHERE id=?",id);audit(actor,id,reason,"sent to collection box");return true;});}
public synchronized void expire(long now)throws SQLException{
// Handles at most 200 expired listings per call, each in its own transaction. returnItem rechecks
// ACTIVE, so a listing reserved meanwhile is skipped.
for(Listing item:query("SELECT * FROM listings WHERE state='ACTIVE' AND expires<=? LIMIT 200",now))returnItem(item.id,"system","SURE_DOLDU",now,true);}
/**
 * Lower-cases, splits accents off with NFD, strips the combining marks and maps dotless ı to i, so
 * "Çelik" folds to "celik".
 */
public static String fold(String text){return Normalizer.normalize(text.toLowerCase(Locale.ROOT),Normalizer.Form.NFD).replaceAll("\\p{M}+","").replace('ı','i');}
public synchronized List<Listing> browse(String seller,String category,String query,String sort,int page)throws SQLException{return browse(seller,category,query,sort,page,45);}
/**
 * Only fixed SQL fragments are concatenated, and user values are bound. An unknown sort falls back
 * to newest first, and category and query must be non-null.
 */
public synchronized List<Listing> browse(String seller,String category,String query,String sort,int page,int pageSize)throws SQLException{
if(pageSize<1||pageSize>45)throw new IllegalArgumentException("Invalid page size.");
String order=switch(sort){case "cheapest"->"price ASC,id DESC";case "most-expensive"->"price DESC,id DESC";case "expiring"->"expires ASC,id DESC";default->"id DESC";
};String sql="SELECT * FROM listings WHERE state='ACTIVE' AND expires>?";List<Object> args=new ArrayList<>();args.add(System.currentTimeMillis());
// A null seller searches all sellers; category "all" turns the category filter off.
if(seller!=null){sql+=" AND seller=?";args.add(seller);}if(!category.equals("all")){sql+=" AND category=?";args.add(category);}
// Escapes the backslash first, then % and _, so they match literally: "50%" becomes the pattern
// "%50\%%".
if(!query.isBlank()){sql+=" AND search_key LIKE ? ESCAPE '\\'";args.add("%"+fold(query).replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%");}
// Negative pages clamp to 0; page 2 with size 45 gives OFFSET 90.
sql+=" ORDER BY "+order+" LIMIT ? OFFSET ?";args.add(pageSize);args.add(Math.max(0,page)*pageSize);return query(sql,args.toArray());}
/**
 * Runs whatever SELECT it is given and maps each row as a listing.
 */
public synchronized List<Listing> query(String sql,Object...args)throws SQLException{List<Listing> result=new ArrayList<>();
try(PreparedStatement s=statement(sql,args);ResultSet r=s.executeQuery())
{while(r.next())result.add(listing(r));}return result;}
public synchronized List<Delivery> deliveries(String owner,int page)throws SQLException{return deliveries(owner,page,45);}
public synchronized List<Delivery> deliveries(String owner,int page,int pageSize)throws SQLException{
if(pageSize<1||pageSize>45)throw new IllegalArgumentException("Invalid page size.");
List<Delivery> result=new ArrayList<>();
// Only PENDING deliveries are listed, oldest first, with the same paging rule as browse.
try(PreparedStatement s=statement("SELECT * FROM deliveries WHERE owner=? AND state='PENDING' ORDER BY id LIMIT ? OFFSET ?",owner,pageSize,Math.max(0,page)*pageSize);ResultSet r=s.executeQuery())
{while(r.next())result.add(new Delivery(r.getLong("id"),r.getString("owner"),r.getLong("listing"),r.getBytes("item"),r.getString("reason"),r.getString("state")));}
return result;}
/**
 * Returns the buyer's pending delivery for one listing; the unique key allows at most one.
 */
public synchronized Delivery purchasedDelivery(long listing,String buyer)throws SQLException{
try(PreparedStatement s=statement("SELECT * FROM deliveries WHERE listing=? AND owner=? AND state='PENDING'",listing,buyer);ResultSet r=s.executeQuery())
{return r.next()?new Delivery(r.getLong("id"),buyer,listing,r.getBytes("item"),r.getString("reason"),r.getString("state")):null;}}
public synchronized Delivery delivery(long id)throws SQLException{
try(PreparedStatement s=statement("SELECT * FROM deliveries WHERE id=?",id);ResultSet r=s.executeQuery())
{return r.next()?new Delivery(id,r.getString("owner"),r.getLong("listing"),r.getBytes("item"),r.getString("reason"),r.getString("state")):null;}}
public synchronized boolean deliveryState(long id,String owner,String from,String to)throws SQLException{
// The audit row has no listing; the delivery id goes in the detail text.
return tx(()->{int changed=update("UPDATE deliveries SET state=? WHERE id=? AND owner=? AND state=?",to,id,owner,from);if(changed!=1)return false;audit(owner,null,"DELIVERY_"+to,"teslim="+id);return true;});}
public synchronized List<Payment> payments(String state,int limit)throws SQLException{List<Payment> result=new ArrayList<>();
// Oldest payments first; the caller chooses the limit.
try(PreparedStatement s=statement("SELECT * FROM payments WHERE state=? ORDER BY id LIMIT ?",state,limit);ResultSet r=s.executeQuery())
{while(r.next())result.add(new Payment(r.getLong("id"),r.getString("owner"),r.getLong("amount"),r.getString("state"),r.getString("reference")));}
return result;}
public synchronized Payment payment(long id)throws SQLException{
try(PreparedStatement s=statement("SELECT * FROM payments WHERE id=?",id);ResultSet r=s.executeQuery())
{return r.next()?new Payment(id,r.getString("owner"),r.getLong("amount"),r.getString("state"),r.getString("reference")):null;}}
public synchronized boolean paymentState(long id,String from,String to)throws SQLException{
return tx(()->{int changed=update("UPDATE payments SET state=? WHERE id=? AND state=?",to,id,from);if(changed!=1)return false;audit("system",null,"PAYMENT_"+to,"payment="+id);return true;});}
/**
 * Resolves a listing stuck in LIST_PREPARED or FEE_PAID by activating, returning or voiding it.
 * Any other state or action throws, which rolls everything back.
 */
public synchronized void resolvePrepared(long id,String action,String admin)throws SQLException{
tx(()->{Listing item=get(id);if(item==null||!Set.of("LIST_PREPARED","FEE_PAID").contains(item.state))
throw new IllegalArgumentException("This listing is not awaiting item review.");
switch(action){case "activate"->update("UPDATE listings SET state='ACTIVE' WHERE id=?",id);
case "return"->{update("INSERT INTO deliveries(owner,listing,item,reason,state) VALUES(?,?,?,'YONETICI_IADE','PENDING')",item.seller,id,item.item);update("UPDATE listings SET state='RETURNED' WHERE id=?",id);}
case "void"->update("UPDATE listings SET state='VOID' WHERE id=?",id);default->throw new IllegalArgumentException("activate | return | void");}
// item holds the state read before the switch. A fee is refunded only when the listing was
// FEE_PAID with a positive fee and is not being activated; the unique reference keeps the refund
// single.
if(!action.equals("activate")&&item.fee>0&&item.state.equals("FEE_PAID"))update("INSERT INTO payments(owner,amount,state,reference) VALUES(?,?,'PENDING',?)",item.seller,item.fee,"fee-refund:"+id);
audit(admin,id,"ADMIN_RESOLVE_ITEM",action);return null;});}
/**
 * Not a transaction of its own: inside tx it commits or rolls back with the surrounding work,
 * otherwise it autocommits.
 */
public synchronized void audit(String actor,Long listing,String action,String detail)throws SQLException{
update("INSERT INTO audit(time,actor,listing,action,detail) VALUES(?,?,?,?,?)",System.currentTimeMillis(),actor,listing,action,detail);}
public synchronized void name(String uuid,String name)throws SQLException{
// Upserts the name for a uuid, so the latest name replaces the earlier one.
update("INSERT INTO names(uuid,name) VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET name=excluded.name",uuid,name);}
public synchronized String uuid(String name)throws SQLException{
// Case-insensitive match; if several uuids share a name, the first returned row wins.
try(PreparedStatement s=statement("SELECT uuid FROM names WHERE name=? COLLATE NOCASE",name);ResultSet r=s.executeQuery())
{return r.next()?r.getString(1):null;}}
public synchronized List<String> logs(String player)throws SQLException{List<String> result=new ArrayList<>();
// Without a player, returns the 12 newest entries. With one, it includes rows where the player
// acted, or where they are seller or buyer of the listing.
String sql="SELECT * FROM audit"+(player==null?"":" WHERE actor=? OR listing IN (SELECT id FROM listings WHERE seller=? OR buyer=?)")+" ORDER BY id DESC LIMIT 12";
try(PreparedStatement s=player==null?statement(sql):statement(sql,player,player,player);ResultSet r=s.executeQuery())
{while(r.next())result.add("#"+r.getLong("id")+" "+new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(r.getLong("time")))+
" "+r.getString("action")+" listing="+r.getString("listing")+" "+r.getString("detail"));}return result;}
/**
 * Reads up to 10 unseen notices oldest first and marks them seen in the same transaction, so each
 * is returned only once.
 */
public synchronized List<String> notices(String owner)throws SQLException{
return tx(()->{List<String> result=new ArrayList<>();List<Long> ids=new ArrayList<>();
try(PreparedStatement s=statement("SELECT id,text FROM notifications WHERE owner=? AND seen=0 ORDER BY id LIMIT 10",owner);ResultSet r=s.executeQuery())
{while(r.next()){ids.add(r.getLong(1));result.add(r.getString(2));}}
for(long id:ids)update("UPDATE notifications SET seen=1 WHERE id=?",id);return result;});}
public synchronized String summary(String owner)throws SQLException{
// The three figures come from separate reads, outside a transaction. The payment sum includes
// every state except PAID, shown in dollars.
return "Active/held listings: "+count(owner)+" | Collection: "+scalar("SELECT COUNT(*) FROM deliveries WHERE owner=? AND state='PENDING'",owner)+
" | Pending payment: "+scalar("SELECT COALESCE(SUM(amount),0) FROM payments WHERE owner=? AND state<>'PAID'",owner)/100.0+" $";}
public synchronized List<String> holds()throws SQLException{List<String> result=new ArrayList<>();
// Collects up to 15 rows each of listings in held states, deliveries in DELIVERING and payments in
// PAYING.
for(Listing listing:query("SELECT * FROM listings WHERE state IN ('LIST_PREPARED','FEE_WITHDRAWING','FEE_PAID','WITHDRAWING','CHARGED') ORDER BY id LIMIT 15"))
result.add("Listing #"+listing.id+" "+listing.name+" "+listing.state+" buyer="+listing.buyer);
try(Statement s=db.createStatement();ResultSet r=s.executeQuery("SELECT id,owner FROM deliveries WHERE state='DELIVERING' LIMIT 15"))
{while(r.next())result.add("Delivery #"+r.getLong(1)+" DELIVERING player="+r.getString(2));}
for(Payment p:payments("PAYING",15))result.add("Payment #"+p.id+" PAYING player="+p.owner+" amount="+p.amount/100.0);return result;}
@Override public synchronized void close()throws SQLException{db.close();}}
