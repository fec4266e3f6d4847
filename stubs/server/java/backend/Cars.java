package backend;

import static backend.Backend.m;
import static backend.Backend.refuse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The car catalog (vendor, brand, series, model) and the users' cars. */
final class Cars {
	static final class Car {
		int car_id, brand_id, series_id, model_id;
		String logo = "", brand_logo = "", brand_name = "", series_name = "", vendor_name = "", model_name = "",
				area_id = "", area_name = "", color = "", price = "", purchase_time = "", engine_number = "",
				plate_number = "", chassis_number = "", mileage = "";
	}

	private final Backend b;
	private final List<JsonObject> vendors = new ArrayList<>();
	/** model_id to {vendor, brand, series, model}. */
	private final Map<Integer, JsonObject[]> models = new HashMap<>();
	private final Map<Integer, JsonObject> vendorOfBrand = new HashMap<>();

	Cars(Backend b) {
		this.b = b;
		for (JsonElement v : b.load("cars.json").getAsJsonArray("vendors")) {
			vendors.add(v.getAsJsonObject());
			for (JsonElement br : v.getAsJsonObject().getAsJsonArray("brands")) {
				vendorOfBrand.put(br.getAsJsonObject().get("brand_id").getAsInt(), v.getAsJsonObject());
				for (JsonElement s : br.getAsJsonObject().getAsJsonArray("series")) {
					for (JsonElement mo : s.getAsJsonObject().getAsJsonArray("models")) {
						models.put(mo.getAsJsonObject().get("model_id").getAsInt(), new JsonObject[] { v.getAsJsonObject(),
								br.getAsJsonObject(), s.getAsJsonObject(), mo.getAsJsonObject() });
					}
				}
			}
		}
		b.on("v2/car/vendor", r -> {
			Map<String, List<Object>> byInitial = new TreeMap<>();
			for (JsonObject v : vendors) {
				byInitial.computeIfAbsent(v.get("initial").getAsString(), k -> new ArrayList<>()).add(m("vendor_name",
						v.get("vendor_name").getAsString(), "vendor_id", v.get("vendor_id").getAsInt(), "logo", v.get("logo").getAsString()));
			}
			List<Object> list = new ArrayList<>();
			byInitial.forEach((initial, vendorList) -> list.add(m("initial", initial, "vendor_list", vendorList)));
			return m("list", list);
		});
		b.on("v2/car/vendor_tree", r -> {
			JsonObject vendor = vendor(r.i("vendor_id", 0));
			if (vendor == null) {
				throw refuse("品牌不存在");
			}
			List<Object> list = new ArrayList<>();
			for (JsonElement br : vendor.getAsJsonArray("brands")) {
				List<Object> series = new ArrayList<>();
				for (JsonElement s : br.getAsJsonObject().getAsJsonArray("series")) {
					JsonObject so = s.getAsJsonObject();
					series.add(m("series_id", so.get("series_id").getAsInt(), "series_name", so.get("series_name").getAsString(),
							"logo", so.get("logo").getAsString(), "model_list", so.get("models")));
				}
				list.add(m("brand_name", br.getAsJsonObject().get("brand_name").getAsString(),
						"brand_id", br.getAsJsonObject().get("brand_id").getAsInt(), "series_list", series));
			}
			return m("list", list);
		});
		b.on("v2/user/cars", r -> m("config_version", Backend.CONFIG_VERSION, "list", r.user().cars));
		b.on("v2/user/add_car", this::addCar);
		b.on("v2/user/update_car", this::updateCar);
		b.on("v2/user/del_car", r -> {
			Accounts.User u = r.user();
			Car c = own(u, r.i("id", 0));
			u.cars.remove(c);
			if (defaultCarId(u) == c.car_id) {
				u.default_car = u.cars.isEmpty() ? new JsonObject() : json(u.cars.get(0));
			}
			r.msg = "删除成功";
			return m();
		});
	}

	JsonObject vendor(int vendorId) {
		for (JsonObject v : vendors) {
			if (v.get("vendor_id").getAsInt() == vendorId) {
				return v;
			}
		}
		return null;
	}

	int vendorIdOfBrand(int brandId) {
		JsonObject v = vendorOfBrand.get(brandId);
		return v == null ? 0 : v.get("vendor_id").getAsInt();
	}

	boolean fill(Car c, int modelId) {
		JsonObject[] path = models.get(modelId);
		if (path == null) {
			return false;
		}
		c.model_id = modelId;
		c.brand_id = path[1].get("brand_id").getAsInt();
		c.series_id = path[2].get("series_id").getAsInt();
		c.vendor_name = path[0].get("vendor_name").getAsString();
		c.brand_logo = path[0].get("logo").getAsString();
		c.brand_name = path[1].get("brand_name").getAsString();
		c.series_name = path[2].get("series_name").getAsString();
		c.logo = path[2].get("logo").getAsString();
		c.model_name = path[3].get("model_name").getAsString();
		return true;
	}

	static JsonObject json(Car c) {
		return Backend.GSON.toJsonTree(c).getAsJsonObject();
	}

	private static int defaultCarId(Accounts.User u) {
		try {
			return u.default_car.get("car_id").getAsInt();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static Car own(Accounts.User u, int id) {
		for (Car c : u.cars) {
			if (c.car_id == id) {
				return c;
			}
		}
		throw refuse("车辆不存在");
	}

	private Object addCar(Backend.Req r) {
		Accounts.User u = r.user();
		int modelId = r.i("model_id", 0);
		for (Car c : u.cars) {
			if (c.model_id == modelId) {
				return m("id", c.car_id, "config_version", Backend.CONFIG_VERSION);
			}
		}
		Car c = new Car();
		if (!fill(c, modelId)) {
			throw refuse("车型不存在");
		}
		for (Accounts.User x : b.accounts.users.values()) {
			for (Car other : x.cars) {
				c.car_id = Math.max(c.car_id, other.car_id);
			}
		}
		c.car_id++;
		u.cars.add(c);
		if (!u.default_car.has("brand_id")) {
			u.default_car = json(c);
		}
		r.msg = "添加成功";
		return m("id", c.car_id, "config_version", Backend.CONFIG_VERSION);
	}

	private Object updateCar(Backend.Req r) {
		Accounts.User u = r.user();
		Car c = own(u, r.i("id", 0));
		int modelId = r.i("model_id", c.model_id);
		if (modelId != c.model_id && !fill(c, modelId)) {
			throw refuse("车型不存在");
		}
		for (String k : new String[] { "area_id", "area_name", "plate_number", "engine_number", "chassis_number", "color",
				"price", "purchase_time", "mileage" }) {
			if (r.has(k)) {
				try {
					Car.class.getDeclaredField(k).set(c, r.s(k));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (defaultCarId(u) == c.car_id) {
			u.default_car = json(c);
		}
		r.msg = "保存成功";
		return m("id", c.car_id, "config_version", Backend.CONFIG_VERSION);
	}
}
